/*
 * Builds, edits, saves, exports and uploads a shift plan from a preference screen whose entries
 * open chains of dialogs. All input lands in shared in-memory lists: phases as "name-HHMM-HHMM"
 * strings, weeks as seven "-"-joined phase names from Monday to Sunday, and JDienststelle objects
 * for the stations. Every change rebuilds the ListPreference entries and the enabled state of the
 * dependent entries from these lists. onCreate either loads an existing plan through findFile and
 * loadData, or, given a rhythm string, runs getTimes, then getPhasenNames, then fillDst and
 * buildWeeks to derive phases and weeks. saveToXml writes the lists as XML to private storage,
 * saveFile checks them and picks the key and follow-up dialogs, defineStarttag asks each station's
 * first working day, and shareFile posts a saved file to up to three upload servers in turn.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.MatrixAuswahlAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MyGridAuswahlItem;
import de.zalrevex.dienstplanapp.logik.Base64;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyInt;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_plan;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Activity, um Dienstpläne zu erstellen oder um verschiedene Aktionen an
 * anderen aktive Dienstpläne etc. durchzuführen.
 * 
 *
 */
public class JCreateDplanA extends PreferenceActivity {
	
	/**
	 * Extra key of the result intent; its value is DPLANRESULT_SAVE or DPLANRESULT_DELETE, and
	 * DPLANDIENSTSTELLE carries the station names joined with a trailing "|", for example "A|B|".
	 */
	public static String DPLANRESULTTYPE = "DPLANCREATETYPE";
	public static String DPLANDIENSTSTELLE = "DIENSTSTELLE";
	
	public static String BMO4 = "B. Modell (4 Dgr.)";
	public static String BMO5 = "B. Modell (5 Dgr.)";
	
	public static String DPLANRESULT_SAVE = "SAVE";
	public static String DPLANRESULT_DELETE = "DELETE";
	
	/**
	 * Reference to this activity for the many anonymous dialog listeners; it is set in onCreate
	 * before any listener can fire.
	 */
	private JCreateDplanA _self;
	
	/**
	 * Stations of the plan. saveToXml refuses to write without at least one, and for a new plan
	 * the first station's name becomes part of the file name.
	 */
	private ArrayList<JDienststelle> mlistDst = new ArrayList<JDienststelle>();
	
	private Preference mcreatedienst;
	private Preference mcreatewoche;
	private Preference mDefStarttag;
	private CheckBoxPreference mADate;
	private CheckBoxPreference mBDate;
	private Preference mDienststellenname;
	private CheckBoxPreference mSchichtSprung;

	/**
	 * Both lists start disabled in onCreate and are enabled only when mMerkelistDienste or
	 * mMerkelistWoche holds entries, so their dialogs never run on an empty list.
	 */
	private ListPreference mListdienste;
	private ListPreference mListwoche;
	
	/**
	 * Scratch values handed from one step of the phase dialog chain to the next: the name, then
	 * begin and end as four-digit HHMM strings.
	 */
	private String mMerkeDienstnamen;
	private String mMerkeDienstbeginn;
	private String mMerkeDienstEnde;
	
	/**
	 * One phase name per weekday, filled step by step in the seven weekday dialogs and joined into
	 * one week string only when the Sunday step is saved.
	 */
	private String mMerkeMontag;
	private String mMerkeDienstag;
	private String mMerkeMittwoch;
	private String mMerkeDonnerstag;
	private String mMerkeFreitag;
	private String mMerkeSamstag;
	private String mMerkeSonntag;
	
	/**
	 * Start year of the plan; it stays -1 until loadData reads a start attribute or saveToXml
	 * replaces it with the current year.
	 */
	private int start = -1;
	/**
	 * Plan type read from the file; while it is null saveToXml writes the EIGENPLAN string
	 * instead.
	 */
	private String type = null;
	/**
	 * Version attribute read by loadData and written back unchanged by saveToXml; 1 when nothing
	 * was loaded.
	 */
	private int version = 1;
	/**
	 * Selected row of the station spinner: 0 is the "new station" row and any n > 0 stands for
	 * mlistDst entry n - 1.
	 */
	private int dstwahl = 0;
	
	/**
	 * Phase list, each entry "name-begin-end", for example "F-0600-1400". Every reader splits on
	 * "-", so names must not contain one; the input dialogs replace it with "_".
	 */
	private ArrayList<String> mMerkelistDienste = null;
	/**
	 * Week list; each entry is seven phase names joined by "-", Monday first. saveFile checks that
	 * every name appears in the phase list.
	 */
	private ArrayList<String> mMerkelistWoche = null;
	/**
	 * Phase names only, the text before the first "-" of each mMerkelistDienste entry, in the same
	 * order; the weekday spinners use this array as their data.
	 */
	private String[] listDienstnamen = null;
	/**
	 * File name of the plan being edited, or null for a new plan. It decides whether saving reuses
	 * the name with a .bak backup and whether saveFile shows the secure/non-secure dialog.
	 */
	private String deleteOld = null;
	/**
	 * Station name passed in as CHOOSEDPLAN; the value "Standard" makes saveToXml write
	 * standard.xml.
	 */
	private String oldDst = null;
	/**
	 * Name of the file the last saveToXml call wrote; export and upload copy or read exactly this
	 * file.
	 */
	private String merkeFilename = null;
	/**
	 * Times collected by getTimes, one "round:HHMM:HHMM===sep===" block per phase, for example
	 * "0:0600:1400===sep===1:1400:2200===sep===". It is null after any cancel, which stops
	 * getPhasenNames.
	 */
	private String merkeZeit = null;
	/**
	 * Validated rhythm: space-separated parts of letters, each letter a station and its position
	 * in a part a phase.
	 */
	private String merkeRhythmus = null;
	/**
	 * Distinct part lengths seen so far, comma-terminated, for example "3,4,"; more than one
	 * length makes buildWeeks use its grouped branch.
	 */
	private String merkeLenAnalyze = "";
	/**
	 * Running phase number written into merkeZeit; it keeps counting across all timed parts, so
	 * the last block holds the highest phase index.
	 */
	private int merkeround = 0;
	/**
	 * Set by findFile from the loaded plan; the share menu item refuses a secured plan.
	 */
	private boolean isSecured = false;
	/**
	 * Mirrors the shift-jump checkbox. When set, saveToXml writes an sdate attribute and
	 * defineStarttag sets the plan's jump date to 1 March of the start year.
	 */
	private boolean isSprung = false;
	/**
	 * True while the rhythm has a single part length; buildWeeks then builds one week per station
	 * by cycling through the parts.
	 */
	private boolean userepeatAlgo = true;
	/**
	 * Start-date extra in yyyyMMdd form; buildWeeks reads year, month and day by character
	 * positions 0-4, 4-6 and 6-8.
	 */
	private String merkedtstart = null;
	/**
	 * Number of the rhythm part currently being timed, shown in the titles of the getTimes dialogs
	 * and raised after each finished part.
	 */
	private int countdienst = 1;

	/**
	 * Only created when DienstplanerMain.checkWerbung returns false; otherwise it stays null and
	 * no ad is loaded.
	 */
	private InterstitialAd interstitial = null;
	
	/** Gewähltes A-Datum in ms oder -1, wenn kein Datum definiert ist */
	private long adate = -1;
	/** Gewähltes B-Datum in ms oder -1, wenn kein Datum definiert ist */
	private long bdate = -1;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.PreferenceActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The rotation setting is read again on every resume, so a value changed elsewhere applies
		// when the user returns; a value matching none of the three strings leaves the orientation
		// unchanged.
		if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The preference keys looked up below must exist in this resource, since the results are
		// cast and used without null checks.
		addPreferencesFromResource(R.xml.createdplan);

		// On devices for which hasMenuButton is true the action bar is hidden.
		if (DienstplanerMain.hasMenuButton(JCreateDplanA.this)) {
			ActionBar actionbar = getActionBar();
			if (actionbar != null) {
				actionbar.hide();
			}
		}
		
		_self = this;
		
		if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		// Both lists are created before any listener is attached, because every listener reads or
		// changes them.
		mMerkelistDienste = new ArrayList<String>();
		mMerkelistWoche = new ArrayList<String>();
		
		mcreatedienst = (Preference) findPreference("createdienst");
		mcreatewoche = (Preference) findPreference("createwoche");
		mDefStarttag = (Preference) findPreference("definestarttag");
		mSchichtSprung = (CheckBoxPreference) findPreference("schichtsprungkey");
		
		// Dependent entries start disabled and are switched on only once the lists they rely on
		// have entries; mDefStarttag follows the week list.
		mDefStarttag.setEnabled(false);

		mListdienste = (ListPreference) findPreference("listdienste");
		mListwoche = (ListPreference) findPreference("listwoche");
		mListdienste.setEnabled(false);
		mListwoche.setEnabled(false);
		mcreatewoche.setEnabled(false);
		
		mADate = (CheckBoxPreference) findPreference("adate");
		mBDate = (CheckBoxPreference) findPreference("bdate");
		mDienststellenname = (Preference) findPreference("dienststellenname");

		// The interstitial is created only when checkWerbung returns false.
		if (!DienstplanerMain.checkWerbung(JCreateDplanA.this)) {

			interstitial = new InterstitialAd(JCreateDplanA.this);
		    // Insert the Ad Unit ID
		    interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    // The ad is shown as soon as it reports loaded; a load failure is ignored and nothing
		    // is shown.
		    interstitial.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	                if (interstitial.isLoaded()) {
	                	interstitial.show();
	                }
	            }
	            @Override
	            public void onAdFailedToLoad(int errorcode) {
	            }
	        });
	        interstitial.loadAd(DienstplanerMain.getRequest(null));
		}
		
		// Only copies the new checkbox value into isSprung; returning true lets the preference
		// keep the new state.
		mSchichtSprung.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				
				Boolean b = (Boolean)newValue;
				
				if (b) {
					isSprung = true;
				} else {
					isSprung = false;
				}
				
				return true;
			}
		});
		
		// Choosing a phase opens an edit/delete dialog for the chosen entry string; the listener
		// returns false so the ListPreference never stores the chosen value.
		mListdienste.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.title_define_dienst_change));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				builder.setMessage((String) newValue);

				builder.setNegativeButton(getString(R.string.btn_edit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(_self);
						builder.setTitle(getString(R.string.title_define_dienst_begin));
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);
						// In the edit chain begin defaults to 06:00 and end to 18:00, not to the
						// phase's old times.
						final TimePicker tbegin = new TimePicker(_self);
						tbegin.setIs24HourView(true);
						tbegin.setCurrentHour(6);
						tbegin.setCurrentMinute(0);
						builder.setView(tbegin);
						builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
						builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								// Hour and minute are zero-padded into HHMM, so 6:05 becomes
								// "0605" and 14:30 becomes "1430".
								mMerkeDienstbeginn = "";
								if (tbegin.getCurrentHour() < 10) {
									mMerkeDienstbeginn += "0" + String.valueOf(tbegin.getCurrentHour());
								} else {
									mMerkeDienstbeginn += String.valueOf(tbegin.getCurrentHour());
								}
								if (tbegin.getCurrentMinute() < 10) {
									mMerkeDienstbeginn += "0" + String.valueOf(tbegin.getCurrentMinute());
								} else {
									mMerkeDienstbeginn += String.valueOf(tbegin.getCurrentMinute());
								}
								
								AlertDialog.Builder builder = new AlertDialog.Builder(_self);
								builder.setTitle(getString(R.string.title_define_dienst_end));
								builder.setIcon(R.drawable.icon);
								builder.setCancelable(true);
								final TimePicker tbend = new TimePicker(_self);
								tbend.setIs24HourView(true);
								tbend.setCurrentHour(18);
								tbend.setCurrentMinute(0);
								builder.setView(tbend);
								builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.cancel();
									}
								});
								builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										mMerkeDienstEnde = "";
										if (tbend.getCurrentHour() < 10) {
											mMerkeDienstEnde += "0" + String.valueOf(tbend.getCurrentHour());
										} else {
											mMerkeDienstEnde += String.valueOf(tbend.getCurrentHour());
										}
										if (tbend.getCurrentMinute() < 10) {
											mMerkeDienstEnde += "0" + String.valueOf(tbend.getCurrentMinute());
										} else {
											mMerkeDienstEnde += String.valueOf(tbend.getCurrentMinute());
										}
										
										// The old entry is removed and the edited one appended, so
										// an edited phase moves to the end of the list; the name
										// kept is the text before the first "-".
										String wahl = (String) newValue;
										mMerkelistDienste.remove(wahl);
										mMerkeDienstnamen = wahl.substring(0, wahl.indexOf("-"));
										
										mMerkelistDienste.add(mMerkeDienstnamen + "-" + mMerkeDienstbeginn + "-" + mMerkeDienstEnde);
										
										// Entries, values and the name-only array are rebuilt from
										// mMerkelistDienste after each change so their indexes
										// stay aligned.
										final String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
										listDienstnamen = DienstArrayEntries.clone();
										for (int n = 0; n < listDienstnamen.length;n++) {
											listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
										}
										
										mListdienste.setEntries(DienstArrayEntries);
										mListdienste.setEntryValues(DienstArrayEntries);
										mListdienste.setEnabled(true);
										mcreatewoche.setEnabled(true);
										
										arg0.cancel();
									}
								});
								
								AlertDialog alert3 = builder.create();
								alert3.show();
								
								
								arg0.cancel();
							}
						});
						
						AlertDialog alert2 = builder.create();
						alert2.show();
						
						arg0.cancel();
					}
				});
				
				builder.setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						// Removes exactly the chosen entry string; weeks that use this name are
						// not changed here, and saveFile later rejects such weeks.
						String wahl = (String) newValue;
						mMerkelistDienste.remove(wahl);
						String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
						
						listDienstnamen = DienstArrayEntries.clone();
						for (int n = 0; n < listDienstnamen.length;n++) {
							listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
						}
						mListdienste.setEntries(DienstArrayEntries);
						mListdienste.setEntryValues(DienstArrayEntries);

						// Phase controls follow the phase list and week controls the week list,
						// each enabled only while its list is non-empty.
						if (mMerkelistDienste != null && mMerkelistDienste.size() > 0) {
							mListdienste.setEnabled(true);
							mcreatewoche.setEnabled(true);
						} else {
							mListdienste.setEnabled(false);
							mcreatewoche.setEnabled(false);
						}

						if (mMerkelistWoche != null && mMerkelistWoche.size() > 0) {
							mListwoche.setEnabled(true);
							mDefStarttag.setEnabled(true);
						} else {
							mListwoche.setEnabled(false);
							mDefStarttag.setEnabled(false);
						}

						// Clearing default and value keeps the list from showing the removed entry
						// as selected.
						mListdienste.setDefaultValue(null);
						mListdienste.setValue(null);
						
						arg0.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				// false keeps the ListPreference from storing the selection; the dialogs apply the
				// changes themselves.
				return false;
			}
		});
		// Same pattern as the phase list: choosing a week opens edit/delete and the listener
		// returns false.
		mListwoche.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference arg0, Object newValue) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.title_define_week_change));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				builder.setMessage((String) newValue);

				builder.setNegativeButton(getString(R.string.btn_edit), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(_self);
						builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_mo) + "):");
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);
						final Spinner s = new Spinner(_self);
						// Each weekday step offers listDienstnamen in a spinner; the adapter
						// forces black item text in the closed spinner.
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
							public View getView(int position, View convertView, ViewGroup parent) {
								
								View v = super.getView(position, convertView, parent);
								
								if (v instanceof TextView) {
									TextView tv = (TextView) v;
									tv.setTextColor(Color.BLACK);
								}
								
								return v;
							}
						};
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						s.setAdapter(adapter);
						builder.setView(s);
						builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
						builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								// Each choice is kept in a field because every weekday step is a
								// new dialog; cancelling at any step leaves the week list
								// unchanged.
								mMerkeMontag = (String) s.getSelectedItem();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(_self);
								builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_di) + "):");
								builder.setIcon(R.drawable.icon);
								builder.setCancelable(true);
								final Spinner s = new Spinner(_self);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
									public View getView(int position, View convertView, ViewGroup parent) {
										
										View v = super.getView(position, convertView, parent);
										
										if (v instanceof TextView) {
											TextView tv = (TextView) v;
											tv.setTextColor(Color.BLACK);
										}
										
										return v;
									}
								};
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								s.setAdapter(adapter);
								builder.setView(s);
								builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.cancel();
									}
								});
								builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										mMerkeDienstag = (String) s.getSelectedItem();
										
										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
										builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_mi) + "):");
										builder.setIcon(R.drawable.icon);
										builder.setCancelable(true);
										final Spinner s = new Spinner(_self);
										ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
											public View getView(int position, View convertView, ViewGroup parent) {
												
												View v = super.getView(position, convertView, parent);
												
												if (v instanceof TextView) {
													TextView tv = (TextView) v;
													tv.setTextColor(Color.BLACK);
												}
												
												return v;
											}
										};
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										s.setAdapter(adapter);
										builder.setView(s);
										builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.cancel();
											}
										});
										builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												
												mMerkeMittwoch = (String) s.getSelectedItem();
												
												AlertDialog.Builder builder = new AlertDialog.Builder(_self);
												builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_do) + "):");
												builder.setIcon(R.drawable.icon);
												builder.setCancelable(true);
												final Spinner s = new Spinner(_self);
												ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
													public View getView(int position, View convertView, ViewGroup parent) {
														
														View v = super.getView(position, convertView, parent);
														
														if (v instanceof TextView) {
															TextView tv = (TextView) v;
															tv.setTextColor(Color.BLACK);
														}
														
														return v;
													}
												};
												adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												s.setAdapter(adapter);
												builder.setView(s);
												builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														arg0.cancel();
													}
												});
												builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														
														mMerkeDonnerstag = (String) s.getSelectedItem();
														
														AlertDialog.Builder builder = new AlertDialog.Builder(_self);
														builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_fr) + "):");
														builder.setIcon(R.drawable.icon);
														builder.setCancelable(true);
														final Spinner s = new Spinner(_self);
														ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
															public View getView(int position, View convertView, ViewGroup parent) {
																
																View v = super.getView(position, convertView, parent);
																
																if (v instanceof TextView) {
																	TextView tv = (TextView) v;
																	tv.setTextColor(Color.BLACK);
																}
																
																return v;
															}
														};
														adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
														s.setAdapter(adapter);
														builder.setView(s);
														builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																arg0.cancel();
															}
														});
														builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																mMerkeFreitag = (String) s.getSelectedItem();
																
																AlertDialog.Builder builder = new AlertDialog.Builder(_self);
																builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_sa) + "):");
																builder.setIcon(R.drawable.icon);
																builder.setCancelable(true);
																final Spinner s = new Spinner(_self);
																ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
																	public View getView(int position, View convertView, ViewGroup parent) {
																		
																		View v = super.getView(position, convertView, parent);
																		
																		if (v instanceof TextView) {
																			TextView tv = (TextView) v;
																			tv.setTextColor(Color.BLACK);
																		}
																		
																		return v;
																	}
																};
																adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
																s.setAdapter(adapter);
																builder.setView(s);
																builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface arg0, int arg1) {
																		arg0.cancel();
																	}
																});
																builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface arg0, int arg1) {
																		
																		mMerkeSamstag = (String) s.getSelectedItem();
																		
																		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
																		builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_so) + "):");
																		builder.setIcon(R.drawable.icon);
																		builder.setCancelable(true);
																		final Spinner s = new Spinner(_self);
																		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
																			public View getView(int position, View convertView, ViewGroup parent) {
																				
																				View v = super.getView(position, convertView, parent);
																				
																				if (v instanceof TextView) {
																					TextView tv = (TextView) v;
																					tv.setTextColor(Color.BLACK);
																				}
																				
																				return v;
																			}
																		};
																		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
																		s.setAdapter(adapter);
																		builder.setView(s);
																		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface arg0, int arg1) {
																				arg0.cancel();
																			}
																		});
																		builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(DialogInterface arg0, int arg1) {
																				
																				mMerkeSonntag = (String) s.getSelectedItem();
																				
																				String wahl = (String) newValue;
																				// The index is taken before removal so the edited
																				// week goes back to its old position, unlike an
																				// edited phase, which moves to the end.
																				int indexwahl = mMerkelistWoche.indexOf(wahl);
																				mMerkelistWoche.remove(wahl);
																				
																				// The week string is seven names joined by "-" in
																				// Monday-to-Sunday order, the order loadData and
																				// saveToXml map to mo through so.
																				mMerkelistWoche.add(indexwahl, mMerkeMontag + "-" + mMerkeDienstag + "-" + mMerkeMittwoch + "-" + mMerkeDonnerstag + "-" + mMerkeFreitag + "-" + mMerkeSamstag + "-" + mMerkeSonntag);
																				
																				final String[] WochenArrayEntries = mMerkelistWoche.toArray(new String[mMerkelistWoche.size()]);
																				mListwoche.setEntries(WochenArrayEntries);
																				mListwoche.setEntryValues(WochenArrayEntries);

																				mListwoche.setDefaultValue(null);
																				mListwoche.setValue(null);
																				mListwoche.setEnabled(true);
																				mDefStarttag.setEnabled(true);

																				arg0.cancel();
																			}
																		});
																		
																		AlertDialog alert7 = builder.create();
																		alert7.show();
																		
																		arg0.cancel();
																	}
																});
																
																AlertDialog alert6 = builder.create();
																alert6.show();
																
																arg0.cancel();
															}
														});
														
														AlertDialog alert5 = builder.create();
														alert5.show();
														
														arg0.cancel();
													}
												});
												
												AlertDialog alert4 = builder.create();
												alert4.show();
												
												arg0.cancel();
											}
										});
										
										AlertDialog alert3 = builder.create();
										alert3.show();
										
										arg0.cancel();
									}
								});
								
								AlertDialog alert2 = builder.create();
								alert2.show();
								
								arg0.cancel();
							}
						});
						
						AlertDialog alert = builder.create();
						alert.show();
					}

				});
				
				// Deleting removes the chosen week string and updates the week controls; the phase
				// list is not touched.
				builder.setPositiveButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						String wahl = (String) newValue;
						mMerkelistWoche.remove(wahl);
						String[] DienstArrayEntries = mMerkelistWoche.toArray(new String[mMerkelistWoche.size()]);
						mListwoche.setEntries(DienstArrayEntries);
						mListwoche.setEntryValues(DienstArrayEntries);

						if (mMerkelistWoche != null && mMerkelistWoche.size() > 0) {
							mListwoche.setEnabled(true);
							mDefStarttag.setEnabled(true);
						} else {
							mListwoche.setEnabled(false);
							mDefStarttag.setEnabled(false);
						}
						
						mListwoche.setDefaultValue(null);
						mListwoche.setValue(null);
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				return false;
			}
		});
		
		// Asks the start day for every station, saving with the ALL key (1) and without closing
		// the activity afterwards.
		mDefStarttag.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				defineStarttag(true, 1, false);
										
				return true;
			}
		});

		mcreatedienst.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);

				// Eintrag der Freiphase: name-beginn-ende
				boolean foundfree = false;
				// The free phase is stored as the message_free text with begin and end 0000; only
				// one such entry may exist.
				String frei = getString(R.string.message_free) + "-0000-0000";

				for (int n = 0; n < mMerkelistDienste.size(); n++) {
					if (mMerkelistDienste.get(n).equals(frei)) {

						foundfree = true;
						break;
					}
				}

				builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				// Without a free phase the user first chooses between adding it and adding a
				// normal phase; once one exists the name dialog opens directly.
				if (!foundfree) {

					builder.setTitle(getString(R.string.title_freiphase));
					builder.setMessage(getString(R.string.message_freiphase));

					builder.setNeutralButton(getString(R.string.btn_freiphase), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// The search runs again when the button is pressed, and a second free
							// phase is refused with a toast instead of being added.
							boolean foundfree = false;
							String frei = getString(R.string.message_free) + "-0000-0000";

							for (int n = 0; n < mMerkelistDienste.size(); n++) {
								if (mMerkelistDienste.get(n).equals(frei)) {

									foundfree = true;
									break;
								}
							}

							if (!foundfree) {

								mMerkelistDienste.add(frei);
								String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
								
								listDienstnamen = DienstArrayEntries.clone();
								for (int n = 0; n < listDienstnamen.length;n++) {
									listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
								}
								
								mListdienste.setEntries(DienstArrayEntries);
								mListdienste.setEntryValues(DienstArrayEntries);
								mListdienste.setEnabled(true);
								mcreatewoche.setEnabled(true);
									
							} else {
								Toast.makeText(_self, getString(R.string.toast_error_freiphase), Toast.LENGTH_LONG).show();
							}
								
							arg0.cancel();
						}
						
					});
					
					builder.setPositiveButton(getString(R.string.btn_dienst), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							
							// createAlertDienstBuilder only fills the builder; creating and
							// showing the dialog stays with the caller.
							createAlertDienstBuilder(builder);
							AlertDialog alert2 = builder.create();
							alert2.show();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();

				} else {

					createAlertDienstBuilder(builder);
					AlertDialog alert2 = builder.create();
					alert2.show();
				}

				// Returning false leaves click handling to the preference's default; the dialogs
				// do all the work.
				return false;
			}
		});
		
		// Station dialog: a spinner lists "new station" followed by all station names, with
		// buttons to delete, edit or add.
		mDienststellenname.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference arg0) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.title_edit_work));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				final Spinner s = new Spinner(_self);
				
				// Row 0 is the new-station item, so spinner row n maps to mlistDst index n - 1.
				String[] listNamen = new String[mlistDst.size()+1];
				listNamen[0] = getString(R.string.title_new_work);
				for (int n = 0; n < mlistDst.size(); n++) {
					listNamen[n + 1] = mlistDst.get(n).getDienststellenName().trim();
				}
				
				// The spinner selection is written to dstwahl at once, so the buttons below read
				// the row that was shown when they were pressed.
				s.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						_self.dstwahl = position;
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {	
						_self.dstwahl = 0;
					}
				});
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, listNamen) {
					public View getView(int position, View convertView, ViewGroup parent) {
						
						return super.getView(position, convertView, parent);
					}
				};
				builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
					}
				});
				builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						// Delete on row 0 removes nothing; the selection is reset to 0 either way.
						if (_self.dstwahl > 0) {
							mlistDst.remove(_self.dstwahl -1);
						}
						_self.dstwahl = 0;
						
						arg0.cancel();
					}
				});
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(adapter);
				builder.setView(s);
				builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Row 0 starts the two-step add chain (name, then address); any other row
						// edits the address of the chosen station.
						if (_self.dstwahl == 0) {

							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setTitle(getString(R.string.title_work_name));
							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);
							final EditText etxt = new EditText(_self);
							builder.setView(etxt);
							
							// A new station takes the current start and type fields, so stations
							// added to a loaded plan share its start year and type.
							final JDienststelle tmpd = new JDienststelle();
							tmpd.setStartTagForEIGEN(_self.start);
							tmpd.setType(_self.type);
							
							builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									// Names shorter than six characters after trimming are refused
									// with a toast and the dialog closes.
									if (etxt.getText().toString().trim().length() < 6) {
										Toast.makeText(_self, _self.getString(R.string.toast_error_createplan4), Toast.LENGTH_LONG).show();
										arg0.cancel();
									} else {
									
										tmpd.setDienststellenName(etxt.getText().toString().trim());
										arg0.cancel();
	
										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
										builder.setTitle(getString(R.string.title_work_adr));
										builder.setIcon(R.drawable.icon);
										builder.setCancelable(true);
										final EditText etxt = new EditText(_self);
										builder.setView(etxt);
										builder.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												
												tmpd.setDienststellenAddr(etxt.getText().toString());
												
												// The station is added only when the address step is
												// confirmed; cancelling there drops it.
												mlistDst.add(tmpd);
												
												arg0.cancel();
											}
										});
										
										builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.cancel();
											}
										});
										
										AlertDialog alert = builder.create();
										alert.show();
									}
								}
							});
							builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.cancel();
								}
							});
							
							AlertDialog alert = builder.create();
							alert.show();
							
						} else {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setTitle(getString(R.string.title_work_edit_adr));
							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);
							final EditText etxt = new EditText(_self);
							// The edit field is prefilled with the stored address; the new text is
							// trimmed before it is saved.
							etxt.setText(mlistDst.get(_self.dstwahl -1).getDienststellenAddr());
							builder.setView(etxt);
							builder.setPositiveButton(getString(R.string.btn_edit), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
									mlistDst.get(_self.dstwahl - 1).setDienststellenAddr(etxt.getText().toString().trim());
									
									arg0.cancel();
								}
							});
							
							builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.cancel();
								}
							});
							
							AlertDialog alert = builder.create();
							alert.show();
						}
						
						arg0.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
		});
		
		mADate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.titleadate));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				
				final DatePicker da = new DatePicker(_self);
				da.setCalendarViewShown(false);
				builder.setView(da);
				
				// With a stored date the picker shows it and the negative button deletes it;
				// without one the button is Cancel, which also clears the date and unchecks the
				// box.
				if (adate != -1) {

					GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
					cal.setTimeInMillis(adate);
					
					da.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					
					builder.setNegativeButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							adate = -1;
							mADate.setChecked(false);
						}
					});

				} else {
					builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							adate = -1;
							mADate.setChecked(false);
						}
					});
				}
				
				builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						arg0.cancel();
						
						GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
						// Stored as local midnight of the picked day in milliseconds, with
						// milliseconds set to 0, and the checkbox is checked.
						cal.set(da.getYear(), da.getMonth(), da.getDayOfMonth(), 0, 0, 0);
						cal.set(Calendar.MILLISECOND, 0);

						adate = cal.getTimeInMillis();
						mADate.setChecked(true);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				
				// The checkbox state is set only by the dialog buttons above, not by the click
				// itself.
				return false;
			}
		});
		
		// Same dialog as for the A date, working on bdate and mBDate.
		mBDate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {

				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.titlebdate));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				
				final DatePicker da = new DatePicker(_self);
				da.setCalendarViewShown(false);
				builder.setView(da);
				
				if (bdate != -1) {

					GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
					cal.setTimeInMillis(bdate);
					
					da.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					
					builder.setNegativeButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							bdate = -1;
							mBDate.setChecked(false);
						}
					});

				} else {
					builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
							bdate = -1;
							mBDate.setChecked(false);
						}
					});
				}
				
				builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						arg0.cancel();
						
						GregorianCalendar cal = new GregorianCalendar(Locale.getDefault());
						cal.set(da.getYear(), da.getMonth(), da.getDayOfMonth(), 0, 0, 0);
						cal.set(Calendar.MILLISECOND, 0);

						bdate = cal.getTimeInMillis();
						mBDate.setChecked(true);
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
				
				return false;
			}
		});
		
		// Creates a new week through seven weekday dialogs, Monday to Sunday, each choosing one
		// phase name.
		mcreatewoche.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_mo) + "):");
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
				final Spinner s = new Spinner(_self);
				// listDienstnamen is filled whenever a phase is added, and this entry is only
				// enabled after that, so the spinner always gets an array.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
					public View getView(int position, View convertView, ViewGroup parent) {
						
						return super.getView(position, convertView, parent);
					}
				};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(adapter);
				builder.setView(s);
				builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
					}
				});
				builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						// Each step keeps its choice in a field and opens the next weekday; only
						// the Sunday step writes anything to the list.
						mMerkeMontag = (String) s.getSelectedItem();
						
						AlertDialog.Builder builder = new AlertDialog.Builder(_self);
						builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_di) + "):");
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);
						final Spinner s = new Spinner(_self);
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
							public View getView(int position, View convertView, ViewGroup parent) {
								
								View v = super.getView(position, convertView, parent);
								
								if (v instanceof TextView) {
									TextView tv = (TextView) v;
								}
								
								return v;
							}
						};
						adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						s.setAdapter(adapter);
						builder.setView(s);
						builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.cancel();
							}
						});
						builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								
								mMerkeDienstag = (String) s.getSelectedItem();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(_self);
								builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_mi) + "):");
								builder.setIcon(R.drawable.icon);
								builder.setCancelable(true);
								final Spinner s = new Spinner(_self);
								ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
									public View getView(int position, View convertView, ViewGroup parent) {
										
										View v = super.getView(position, convertView, parent);
										
										if (v instanceof TextView) {
											TextView tv = (TextView) v;
										}
										
										return v;
									}
								};
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								s.setAdapter(adapter);
								builder.setView(s);
								builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										arg0.cancel();
									}
								});
								builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										mMerkeMittwoch = (String) s.getSelectedItem();
										
										AlertDialog.Builder builder = new AlertDialog.Builder(_self);
										builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_do) + "):");
										builder.setIcon(R.drawable.icon);
										builder.setCancelable(true);
										final Spinner s = new Spinner(_self);
										ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
											public View getView(int position, View convertView, ViewGroup parent) {
												
												View v = super.getView(position, convertView, parent);
												
												if (v instanceof TextView) {
													TextView tv = (TextView) v;
												}
												
												return v;
											}
										};
										adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										s.setAdapter(adapter);
										builder.setView(s);
										builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												arg0.cancel();
											}
										});
										builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												
												mMerkeDonnerstag = (String) s.getSelectedItem();
												
												AlertDialog.Builder builder = new AlertDialog.Builder(_self);
												builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_fr) + "):");
												builder.setIcon(R.drawable.icon);
												builder.setCancelable(true);
												final Spinner s = new Spinner(_self);
												ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
													public View getView(int position, View convertView, ViewGroup parent) {
														
														View v = super.getView(position, convertView, parent);
														
														if (v instanceof TextView) {
															TextView tv = (TextView) v;
														}
														
														return v;
													}
												};
												adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
												s.setAdapter(adapter);
												builder.setView(s);
												builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														arg0.cancel();
													}
												});
												builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														
														mMerkeFreitag = (String) s.getSelectedItem();
														
														AlertDialog.Builder builder = new AlertDialog.Builder(_self);
														builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_sa) + "):");
														builder.setIcon(R.drawable.icon);
														builder.setCancelable(true);
														final Spinner s = new Spinner(_self);
														ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
															public View getView(int position, View convertView, ViewGroup parent) {
																
																View v = super.getView(position, convertView, parent);
																
																if (v instanceof TextView) {
																	TextView tv = (TextView) v;
																}
																
																return v;
															}
														};
														adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
														s.setAdapter(adapter);
														builder.setView(s);
														builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																arg0.cancel();
															}
														});
														builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface arg0, int arg1) {
																
																mMerkeSamstag = (String) s.getSelectedItem();
																
																AlertDialog.Builder builder = new AlertDialog.Builder(_self);
																builder.setTitle(getString(R.string.title_define_week) + "(" + getString(R.string.cal_so) + "):");
																builder.setIcon(R.drawable.icon);
																builder.setCancelable(true);
																final Spinner s = new Spinner(_self);
																ArrayAdapter<String> adapter = new ArrayAdapter<String>(_self, android.R.layout.simple_list_item_1, _self.listDienstnamen) {
																	public View getView(int position, View convertView, ViewGroup parent) {
																		
																		View v = super.getView(position, convertView, parent);
																		
																		if (v instanceof TextView) {
																			TextView tv = (TextView) v;
																		}
																		
																		return v;
																	}
																};
																adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
																s.setAdapter(adapter);
																builder.setView(s);
																builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface arg0, int arg1) {
																		arg0.cancel();
																	}
																});
																builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface arg0, int arg1) {
																		
																		mMerkeSonntag = (String) s.getSelectedItem();
																		
																		// The finished week is appended to the week list;
																		// the week list and start-day entry are enabled.
																		mMerkelistWoche.add(mMerkeMontag + "-" + mMerkeDienstag + "-" + mMerkeMittwoch + "-" + mMerkeDonnerstag + "-" + mMerkeFreitag + "-" + mMerkeSamstag + "-" + mMerkeSonntag);
																		
																		final String[] WochenArrayEntries = mMerkelistWoche.toArray(new String[mMerkelistWoche.size()]);
																		mListwoche.setEntries(WochenArrayEntries);
																		mListwoche.setEntryValues(WochenArrayEntries);

																		mListwoche.setDefaultValue(null);
																		mListwoche.setValue(null);
																		mListwoche.setEnabled(true);
																		mDefStarttag.setEnabled(true);

																		arg0.cancel();
																	}
																});
																
																AlertDialog alert7 = builder.create();
																alert7.show();
																
																arg0.cancel();
															}
														});
														
														AlertDialog alert6 = builder.create();
														alert6.show();
														
														arg0.cancel();
													}
												});
												
												AlertDialog alert5 = builder.create();
												alert5.show();
												
												arg0.cancel();
											}
										});
										
										AlertDialog alert4 = builder.create();
										alert4.show();
										
										arg0.cancel();
									}
								});
								
								AlertDialog alert3 = builder.create();
								alert3.show();
								
								arg0.cancel();
							}
						});
						
						AlertDialog alert2 = builder.create();
						alert2.show();
						
						arg0.cancel();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
				
				return false;
			}
		});
		
		// Both are reset so a new plan is saved under a new eigen_ name, without backup and
		// without the secure dialog.
		deleteOld = null;
		oldDst = null;

		// CHOOSEDPLAN must be in the extras: NEWDPLAN starts a new plan, any other value is the
		// name of a station whose plan is edited.
		if (!getIntent().getExtras().getString("CHOOSEDPLAN").equals("NEWDPLAN")) {

			String dienststelle = getIntent().getExtras().getString("CHOOSEDPLAN");
			oldDst  = dienststelle;
			String dstxml = findFile(dienststelle);
			deleteOld = dstxml;

			// If no file matches, the screen stays empty but the start-day entry is still enabled.
			if (dstxml != null) {
				loadData(dstxml);
			}
			
			mDefStarttag.setEnabled(true);
			
		} else {
			
			// begin algo

			if (getIntent().getExtras().getString("DPLANRHYTHMUS") != null) {
				
				// The rhythm is uppercased before validation, so lower-case letters also count as
				// stations.
				String rhythm = getIntent().getExtras().getString("DPLANRHYTHMUS").toUpperCase();
				merkedtstart = getIntent().getExtras().getString("DPLANDTSTART");
				
				rhythm = analyseAndValidRhythm(rhythm);
				
				if (rhythm != null) {

					boolean fnsame = isFNSame(rhythm);
					// Repeated letters within a part are accepted only when the first part has
					// exactly three letters; otherwise an error toast is shown and nothing is
					// asked.
					if (fnsame && rhythm.split(" ")[0].length() != 3) {
						Toast.makeText(this, getString(R.string.error_dplanrythm), Toast.LENGTH_LONG).show();
						
					} else {
						
						// Resets every scratch value of the rhythm algorithm before the first time
						// dialog.
						merkeZeit = "";
						merkeRhythmus = rhythm;
						merkeLenAnalyze = "";
						merkeround = 0;
						userepeatAlgo = true;
						countdienst = 1;
						
						// Starts the time chain at letter 0 of part 0; the rest of the algorithm
						// continues from the dialog buttons.
						getTimes(rhythm, 0, 0, fnsame);
					}
					
				} else {
					
					Toast.makeText(this, getString(R.string.error_dplanrythm), Toast.LENGTH_LONG).show();
				}
			}
			
			// end algo
		}
	}
	
	/**
	 * Methode zum erstellen aller Dienststellen
	 */
	private void fillDst() {
		
		// Adds one station per distinct letter, compared case-insensitively with existing names
		// and skipping spaces; "AB BA" yields stations A and B unless stations with those names
		// exist.
		for (int m = 0; m < merkeRhythmus.length(); m++) {

			if (merkeRhythmus.charAt(m) != ' ') {

				boolean found = false;
				if (mlistDst == null) {
					mlistDst = new ArrayList<JDienststelle>();
				}

				for (int n = 0; n < mlistDst.size(); n++) {

					String dstname = mlistDst.get(n).getDienststellenName().trim();
					String vergleich = String.valueOf(merkeRhythmus.charAt(m));
					if (dstname.equalsIgnoreCase(vergleich)) {
						found = true;
						break;
					}
				}

				if (!found) {
					JDienststelle tmp = new JDienststelle();
					tmp.setDienststellenName(String.valueOf(merkeRhythmus.charAt(m)));
					tmp.setDienststellenAddr("");
					tmp.setStartTagForEIGEN(-1);
					mlistDst.add(tmp);
				}
			}
		}
	}
	
	/**
	 * Methode zum erstellen der Woche
	 * 
	 * @param fnsame		Gleiche Dienste in der Woche oder nicht?
	 */
	private void buildWeeks(boolean fnsame) {
		
		// One part length: weeks are built per station by cycling through the parts. Several
		// lengths: phases are grouped by length and the days come from the parts in order.
		if (userepeatAlgo) {

			int counter = 0;
			String[] ryth = merkeRhythmus.split(" ");
			// kleinste is the smallest character code in the whole rhythm; that letter's position
			// in a part picks the day's phase. For "ABC BCA CAB" it is 'A'.
			int kleinste = ryth[0].charAt(0);
			int m, n, i;

			for (m = 0; m < ryth.length; m++) {
				for (i = 0; i < ryth[m].length(); i++) {
					if (ryth[m].charAt(i) < kleinste) {
						kleinste = ryth[m].charAt(i);
					}
				}
			}

			// One week per station. counter walks the parts one per day and wraps, and it is not
			// reset between weeks. For "ABC BCA CAB", 'A' sits at 0, 2 and 1, so the first week is
			// phases 0-2-1-0-2-1-0 and the second starts with part 1.
			for (m = 0; m < mlistDst.size(); m++) {

				String woche = "";

				for (n = 0; n < 7; n++) {

					char smallestChar = (char) kleinste;

					int poskleinste = ryth[counter].indexOf(smallestChar);

					String strdienst;
					if (poskleinste != -1) {
						strdienst = mMerkelistDienste.get(poskleinste);
					} else {
						// A part without the smallest letter takes the last phase, which
						// getPhasenNames appended as the free entry.
						strdienst = mMerkelistDienste.get(mMerkelistDienste.size() - 1);
					}

					// Only the phase name goes into the week, not its times.
					if (strdienst.indexOf("-") != -1) {
						strdienst = strdienst.substring(0, strdienst.indexOf("-"));
					}

					woche += strdienst;

					if (n + 1 < 7) {
						woche += "-";
					}

					counter++;
					if (counter >= ryth.length) {
						counter = 0;
					}
				}

				if (mMerkelistWoche == null) {
					mMerkelistWoche = new ArrayList<String>();
				}

				mMerkelistWoche.add(woche);
			}
		} else {

			// Grouped branch for rhythms whose parts have different lengths.
			String[] ryth = merkeRhythmus.split(" ");

			int kleinste = ryth[0].charAt(0);
			int m, n, i;

			for (m = 0; m < ryth.length; m++) {
				for (i = 0; i < ryth[m].length(); i++) {
					if (ryth[m].charAt(i) < kleinste) {
						kleinste = ryth[m].charAt(i);
					}
				}
			}

			// Phases were timed length by length in merkeLenAnalyze order, so the first L entries
			// belong to length L. With "3,4," three phases go to a group of length 3 and the next
			// four to a group of length 4, leaving the free entry in the list.
			String[] arrLen = merkeLenAnalyze.split(",");
			char smallestChar = (char) kleinste;
			ArrayList<JMerkeDienste> listd = new ArrayList<JMerkeDienste>();

			for (n = 0; n < arrLen.length; n++) {

				JMerkeDienste tmp = new JMerkeDienste();
				for (m = 0; m < Integer.parseInt(arrLen[n]); m++) {
					tmp.len = Integer.parseInt(arrLen[n]);
					tmp.dienste.add(mMerkelistDienste.get(0));
					mMerkelistDienste.remove(0);
				}

				listd.add(tmp);
			}

			ArrayList<String> listwetmp = new ArrayList<String>();

			// One day per part: the group with the part's length supplies the phase at the
			// smallest letter's position; a part without that letter gets the remaining first
			// entry, the free one.
			for (i = 0; i < ryth.length; i++) {

				int poskleinste = ryth[i].indexOf(smallestChar);
				int lenpart = ryth[i].length();
				int pos = 0;
				String strdienst;

				// If no group has the part's length, pos stays 0 and the first group is used.
				for (n = 0; n < listd.size(); n++) {

					if (listd.get(n).len == lenpart) {
						pos = n;
						break;
					}
				}

				if (poskleinste != -1) {

					strdienst = listd.get(pos).dienste.get(poskleinste);

				} else {

					strdienst = mMerkelistDienste.get(0);
				}

				if (strdienst.indexOf("-") != -1) {

					strdienst = strdienst.substring(0, strdienst.indexOf("-"));
				}

				listwetmp.add(strdienst);
			}

			// The list is rebuilt as all grouped phases in group order followed by the free entry,
			// so the free phase is again last.
			String merkefrei = mMerkelistDienste.get(0);
			mMerkelistDienste.clear();

			for (m = 0; m < listd.size();m++) {

				for (n = 0; n < listd.get(m).dienste.size();n++) {

					mMerkelistDienste.add(listd.get(m).dienste.get(n));
				}
			}

			mMerkelistDienste.add(merkefrei);
			
			if (mMerkelistWoche == null) {
				mMerkelistWoche = new ArrayList<String>();
			}
			
			if (merkedtstart != null) {
				
				GregorianCalendar calStart = new GregorianCalendar(TimeZone.getDefault());
				// The start date is taken as yyyyMMdd; the month is reduced by one because
				// Calendar months start at 0.
				String syear = merkedtstart.substring(0, 4);
				String smon = merkedtstart.substring(4, 6);
				String sday = merkedtstart.substring(6, 8);
				int year = Integer.parseInt(syear);
				int mon = Integer.parseInt(smon) - 1;
				int day = Integer.parseInt(sday);
				
				calStart.setTimeInMillis(System.currentTimeMillis());
				calStart.set(Calendar.YEAR, year);
				calStart.set(Calendar.MONTH, mon);
				calStart.set(Calendar.DAY_OF_MONTH, day);
				
				// minusday counts days since Monday, Sunday giving 6. Rotating the day list right
				// by that much puts the first part on the start date's weekday: a Wednesday start
				// gives 2, so the last two days move to the front.
				int minusday = 0;
						
				switch (calStart.get(Calendar.DAY_OF_WEEK)) {

				case Calendar.SUNDAY:
					minusday = 6;
					break;
				case Calendar.MONDAY:
					minusday = 0;
					break;
				case Calendar.TUESDAY:
					minusday = 1;
					break;
				case Calendar.WEDNESDAY:
					minusday = 2;
					break;
				case Calendar.THURSDAY:
					minusday = 3;
					break;
				case Calendar.FRIDAY:
					minusday = 4;
					break;
				case Calendar.SATURDAY:
					minusday = 5;
					break;
				default:
					break;
				}
				
				for (n = 0; n < minusday; n++) {

					String last = listwetmp.get(listwetmp.size()-1);
					listwetmp.remove(listwetmp.size()-1);
					listwetmp.add(0, last);
				}
			}
			
			// Days are cut into weeks of seven; days left after the last full week are not added.
			int counter = 0;
			String woche = "";

			for (n = 0; n < listwetmp.size();n++) {

				woche += listwetmp.get(n);
				
				if (counter+1 < 7) {
					woche += "-";
					counter++;
				} else {
					
					mMerkelistWoche.add(woche);
					
					woche = "";
					counter = 0;
				}
				
			}

		}
		
		// Both lists and their dependent entries are refreshed from the rebuilt data, whichever
		// branch ran.
		final String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
		listDienstnamen = DienstArrayEntries.clone();
		for (int n = 0; n < listDienstnamen.length;n++) {
			listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
		}
		
		mListdienste.setEntries(DienstArrayEntries);
		mListdienste.setEntryValues(DienstArrayEntries);
		mListdienste.setEnabled(true);
		mcreatewoche.setEnabled(true);
		
		final String[] WochenArrayEntries = mMerkelistWoche.toArray(new String[mMerkelistWoche.size()]);
		mListwoche.setEntries(WochenArrayEntries);
		mListwoche.setEntryValues(WochenArrayEntries);

		mListwoche.setDefaultValue(null);
		mListwoche.setValue(null);
		mListwoche.setEnabled(true);
		mDefStarttag.setEnabled(true);
	}
	
	/**
	 * Rekursive Funktion, um alle Zeiten mit einem Namen zu versehen
	 * 
	 * @param round			die aktuelle Runde / Wochentag
	 * @param fnsame		Gleiche Dienste an verschiedenen Wochentagen?
	 */
	private void getPhasenNames(final int round, final boolean fnsame) {
		// merkeZeit is null after a cancel, which ends the chain without building anything.
		if (merkeZeit != null) {

			String[] arr = merkeZeit.split("===sep===");

			// The round number of the last block is the highest phase index:
			// "...===sep===6:2200:0600===sep===" splits with the trailing empty part dropped, the
			// last element starts with "6:", so maxround is 6.
			String part = arr[arr.length - 1].substring(0, arr[arr.length - 1].indexOf(":"));
			int maxround = Integer.parseInt(part);
			
			if (round > maxround) {

				// After the last name the set_free entry is appended, so it is last when fillDst
				// and buildWeeks run.
				mMerkelistDienste.add(getString(R.string.set_free));
				fillDst();
				buildWeeks(fnsame);

			} else {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.set_name_1));
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);

				String msg = getString(R.string.set_name_2) + " " + String.valueOf(round+1) + ". " + getString(R.string.set_name_3) + ": ";
				builder.setMessage(msg);
				final EditText dienst = new EditText(_self);
				dienst.setMaxWidth(50);
				dienst.setMaxLines(1);
				builder.setView(dienst);
				builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						if (dienst.getText() != null && dienst.getText().length() > 0) {
							
							// With repeated letters the third name is merged into entry 0 instead
							// of being added. For entry "F-0600-1400", input "N" and round 2 times
							// 2200 and 0600 the entry becomes "FN_1400_2200-0600-0600"; here
							// non-alphanumeric characters are removed from the input.
							if (round == 2 && fnsame) {

								String[] sdienst = mMerkelistDienste.get(0).split("-");
								final String diensttxt = dienst.getText().toString().replaceAll("[^a-zA-Z0-9]", "");
								String fndienst = sdienst[0] + diensttxt + "_" + sdienst[2] + "_" + arr[round].split(":")[1] + "-" + sdienst[1] + "-" + arr[round].split(":")[2];
								mMerkelistDienste.set(0, fndienst);
								getPhasenNames(round+1, fnsame);
							} else {
								
								// Other rounds store "name-begin-end" with the round's two times;
								// "-" in the name becomes "_" so later splits still see three
								// parts.
								String strdienst = dienst.getText().toString().replace("-", "_") + "-" + arr[round].split(":")[1] + "-" + arr[round].split(":")[2];
								mMerkelistDienste.add(strdienst);
								arg0.cancel();
								getPhasenNames(round+1, fnsame);
							}			
						} else {
							// Empty input shows an error and asks for the same round again.
							Toast.makeText(_self, _self.getString(R.string.error_dplanrythm), Toast.LENGTH_LONG).show();
							getPhasenNames(round, fnsame);
						}
					}
				});
				// Cancel closes the activity and sets merkeZeit to null, so nothing built so far
				// is kept.
				builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
						finish();
						merkeZeit = null;
					}
				});
				builder.create().show();
			}
		}
	}
	
	/**
	 * Rekursive Funktion, um alle Zeiten anzuzeigen
	 * 
	 * @param rhythm		der übergeene Rhythmus
	 * @param round			die aktuelle Position im Rhythmus-Teil
	 * @param teil			der Index des aktuellen Rhythmus-Teils
	 * @param fnsame		Gleiche Dienstnamen an verschiedenen Wochentagen?
	 */
	private void getTimes(final String rhythm, final int round, final int teil, final boolean fnsame) {

		// userhythm is the part being timed and round the letter index inside it.
		final String userhythm = rhythm.split(" ")[teil];
		
		// Records this part's length once in merkeLenAnalyze: "3," after a part "ABC", then "3,4,"
		// once a part "ABCD" is timed.
		if (merkeLenAnalyze.length() > 0) {

			String[] arrLen = merkeLenAnalyze.split(",");
			if (arrLen.length > 0) {

				boolean found = false;
				for (int n = 0; n < arrLen.length; n++) {
					if (arrLen[n].trim().equals("" + userhythm.length())) {
						found = true;
						break;
					}
				}

				if (!found) {
					merkeLenAnalyze += String.valueOf(userhythm.length()) + ",";
				}
			} else {
				merkeLenAnalyze += String.valueOf(userhythm.length()) + ",";
			}
		} else {
			merkeLenAnalyze += String.valueOf(userhythm.length()) + ",";
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		builder.setTitle(_self.getString(R.string.set_time_1) + " (" + String.valueOf(countdienst) + ". " + _self.getString(R.string.set_name_3) + ")");
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(true);
		
		String msg = "";
		
		try {
			// The message marks the current letter in brackets; part "ABC" at round 1 reads "... A
			// [B] C...". If round is past the part, the activity finishes instead.
			msg = _self.getString(R.string.set_time_2) + " ... " + userhythm.substring(0, round) + " [" + userhythm.charAt(round) + "] ";
		} catch (Exception e) {

			finish();
			merkeZeit = null;
		}
		
		if (round < userhythm.length()) {
			msg += userhythm.substring(round+1);
		}
		
		msg += "...";
		
	    builder.setMessage(msg);

		final TimePicker timep = new TimePicker(_self); 
		timep.setIs24HourView(true); 
	    builder.setView(timep);
		builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				// The begin time is appended as "round:HHMM:" and the end dialog completes the
				// block with "HHMM===sep===", so each block has three colon-separated fields.
				merkeZeit += String.valueOf(merkeround) + ":" + String.format("%02d%02d", timep.getCurrentHour(), timep.getCurrentMinute()) + ":";
				
				arg0.cancel();
				
				merkeround++;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(_self.getString(R.string.set_time_1) + " (" + String.valueOf(countdienst) + ". " + _self.getString(R.string.set_name_3) + ")");
				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);

				String msg = _self.getString(R.string.set_time_3) + " ... " + userhythm.substring(0, round) + " [" + userhythm.charAt(round) + "] ";
				if (round < userhythm.length()) {
					msg += userhythm.substring(round+1);
				}
				msg += "...";
				
			    builder.setMessage(msg);

				final TimePicker timep = new TimePicker(_self); 
				timep.setIs24HourView(true); 
			    builder.setView(timep);
				builder.setPositiveButton(_self.getString(R.string.btn_next), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						
						merkeZeit += String.format("%02d%02d", timep.getCurrentHour(), timep.getCurrentMinute()) + "===sep===";
						
						arg0.cancel();
						
						
						// The remaining letters of the same part are timed first, one recursive
						// call per letter.
						if (round+1 < userhythm.trim().length()) {
							
							getTimes(rhythm, round+1, teil, fnsame);
						} else {
														
							String[] arr = rhythm.split(" ");
							String[] arrLen = merkeLenAnalyze.split(",");
							
							// More than one distinct length switches buildWeeks to its grouped
							// branch.
							if (arrLen.length > 1) {
								userepeatAlgo = false;
							}
							
							int next = -1;
							boolean foundnext = false;
							
							// The next part to time is the first whose length has not been timed;
							// parts of a length already seen share its phases. For "ABC ABC ABCD"
							// the third part follows the first, giving seven phases.
							for (int m = 0; m < arr.length; m++) {
																 
								boolean found = false;
								for (int n = 0; n < arrLen.length; n++) {
									
									if (String.valueOf(arr[m].length()).equals(arrLen[n].trim())) {
										found = true;
										break;
									}
								}
								
								if (!found) {
									
									next = m;
									foundnext = true;
									break;
								}
							}
							
							// Counts finished parts for the title of the next part's dialogs.
							countdienst++;
							
							if (foundnext) {
								
								getTimes(rhythm, 0, next, fnsame);
							} else {
								
								// With every length timed, naming starts at round 0.
								getPhasenNames(0, fnsame);
							}

						}
					}
				});
				builder.setNegativeButton(_self.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.cancel();
						finish();
						merkeZeit = null;
					}
				});
				builder.create().show();
			}
		});
		// Cancelling at the begin step also closes the activity and clears merkeZeit.
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
				finish();
				merkeZeit = null;
			}
		});
		builder.create().show();
	}
	
	/**
	 * Methode die überprüft, ob sich jeder Wochentag einen Dienstnamen teilen muss,
	 * 
	 * @param r			der Rhythmus
	 * @return			true, wenn sich mind. ein Dienstname öfter als 1x wiederholt
	 * 					false, wenn sich für jeden Wochentag ein eigener / neuer Dienstname reserviert wird
	 */
	private boolean isFNSame(String r) {
		
		String[] arr = r.split(" ");
		
		for (int n = 0; n < arr.length; n++) {
			for (int m = 0; m < arr[n].length(); m++) {
				
				// lastIndexOf differs from m only when the letter occurs again later in the same
				// part: in "AAB", 'A' at 0 has last index 1, so the result is true. Repeats across
				// different parts do not count.
				if (arr[n].lastIndexOf(arr[n].charAt(m)) != m) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Methode, um einen Rhythmus zu validieren
	 * 
	 * @param r		der zu validierende Rhythmus
	 * @return		null, wenn dieser Rhythmus ungültig / fehlerhaft ist, sonst der gültige / geparste Rhytmus
	 */
	private String analyseAndValidRhythm(String r) {
		
		for (int n = 0; n < r.length(); n++) {
			
			// Each character other than A-Z and space is cut out and the scan restarts at index 0,
			// so "AB1 C" becomes "AB C".
			if ((r.charAt(n) < 'A' || r.charAt(n) > 'Z') && r.charAt(n) != ' ') {
				
				r = r.substring(0, n) + r.substring(n+1);
				n = -1;
			}
		}
		
		// split drops trailing empty strings, so "ABC" and "ABC " both yield one part and return
		// null; "AB C" yields two and is returned.
		String[] arr = r.split(" ");
		if (arr.length < 2) {
			return null;
		}
		
		return r;
	}
	
	/**
	 * Methode, um eine XML Datei zu laden und alle Daten in Listen darzustellen
	 * 
	 * @param file			die zu ladende Datei, Dateiname im Files-Verzeichnis oder absoluter Pfad
	 * @return				immer false
	 */
	private boolean loadData(String file) {
		
		// valid is never set to true, so callers cannot tell a successful load from a failed one.
		boolean valid = false;
		
		try {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// externe Entitäten nicht auflösen
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// Parser unterstützt diese Features nicht
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = null;
			// A name in the files directory is preferred; otherwise the string is parsed as a
			// path.
			File ff = new File(getFilesDir(), file);
			if (ff.exists()) {
				doc = db.parse(ff);
				
			} else {
		    	doc = db.parse(new File(file));
			}
			
			if (doc == null) {
				valid = false;
			} else {
				NamedNodeMap attr = doc.getDocumentElement().getAttributes();
				String key = null;

				// The shift-jump state is cleared first and only set again if the root has an
				// sdate attribute.
				mSchichtSprung.setChecked(false);
				isSprung = false;
				
				if (attr != null) {

					JDienststelle tmp = new JDienststelle();
					
					for (int m = 0; m < attr.getLength(); m++) {
						// dienststelle is checked in its own if, the rest form one else-if chain;
						// the mere presence of sdate enables the shift jump, whatever its value.
						if (attr.item(m).getNodeName().equalsIgnoreCase("dienststelle")) {
							tmp.setDienststellenName(attr.item(m).getNodeValue().trim());
						} 
						if (attr.item(m).getNodeName().equalsIgnoreCase("adresse")) {
							tmp.setDienststellenAddr(attr.item(m).getNodeValue().trim());
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("start")) {
							start = Integer.parseInt(attr.item(m).getNodeValue().trim());
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("type")) {
							type = attr.item(m).getNodeValue().trim();
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("adate")) {
							mADate.setChecked(true);
							adate = Long.parseLong(attr.item(m).getNodeValue().trim());
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("bdate")) {
							mBDate.setChecked(true);
							bdate = Long.parseLong(attr.item(m).getNodeValue().trim());
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("sdate")) {
							mSchichtSprung.setChecked(true);
							isSprung = true;
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("key")) {
							key = attr.item(m).getNodeValue().trim();
						} else if (attr.item(m).getNodeName().equalsIgnoreCase("version")) {
							version = Integer.parseInt(attr.item(m).getNodeValue().trim());
						}
					}

					// The root-level station is kept only when both name and address are
					// non-empty; it gets no start day.
					if (tmp.getDienststellenName() != null 
							&& tmp.getDienststellenName().trim().length() > 0 
							&& tmp.getDienststellenAddr() != null 
							&& tmp.getDienststellenAddr().length() > 0) {
					
						tmp.setStartTagForEIGEN(-1);
						tmp.setFile(file);
						tmp.setType(type);
						
						mlistDst.add(tmp);
					}
				} 
				
				// With a key, the file loads only if the key matches the one from readKeyFromFile,
				// the ALL mail key or the literal ALL; without a local key only the last two.
				// Without a key, only names ending in standard.xml or starting with eigen_ load.
				boolean allow = false;
				if (key != null) {
					String rkey = DienstplanerMain.readKeyFromFile(this);
					
					if (rkey != null) {

						if (rkey.equalsIgnoreCase(key) || key.equalsIgnoreCase(DienstplanerMain.getKeyForMail("ALL")) || key.equalsIgnoreCase("ALL")) {
							allow = true;
						} else {
							allow = false;
						}
					} else {

						if (key.equalsIgnoreCase(DienstplanerMain.getKeyForMail("ALL")) || key.equalsIgnoreCase("ALL")) {
							allow = true;
						} else {
							allow = false;
						}
					}
				} else {
					if (file.toLowerCase().endsWith("standard.xml") || file.toLowerCase().startsWith("eigen_")) {
						allow = true;
					} else {
						allow = false;
					}
				}
			
				// On refusal, root attributes and the root station have already been applied;
				// phases, stations and weeks are not read.
				if (!allow) {
					
					return false;
				}
		
				if (doc.getChildNodes() != null && doc.getChildNodes().getLength() > 0) {
		
					// Only the root element's direct children are scanned for phasen, dienststelle
					// and plan.
					NodeList children = doc.getChildNodes().item(0).getChildNodes();
					if (children != null) {
				
						for (int o = 0; o < children.getLength(); o++) {
							if (children.item(o).getNodeName().equals("phasen")) {
								
								NodeList children2 = children.item(o).getChildNodes();
								if (children2 != null) {
									for (int i = 0; i < children2.getLength(); i++) {
										if (children2.item(i).getNodeName().equals("itm")) {
											
											String name = "";
											String beginn = "";
											String ende = "";
											
											NamedNodeMap attr2 = children2.item(i).getAttributes();
											
											int foundall = 0;
											for (int p = 0; p < attr2.getLength(); p++) {
												
												if (attr2.item(p).getNodeName().equals("name")) {
													foundall++;
													name = attr2.item(p).getNodeValue();
												}
												
												if (attr2.item(p).getNodeName().equals("beginn")) {
													foundall++;
													beginn = attr2.item(p).getNodeValue();
												}

												if (attr2.item(p).getNodeName().equals("ende")) {
													foundall++;
													ende = attr2.item(p).getNodeValue();
												}
											}
											
											// A phase item needs all three attributes, matched
											// case-sensitively; incomplete items are skipped. Each
											// accepted item rebuilds the phase entries.
											if (foundall == 3) {						
												mMerkelistDienste.add(name + "-" + beginn + "-" + ende);
												
												final String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
												listDienstnamen = DienstArrayEntries.clone();
												for (int n = 0; n < listDienstnamen.length;n++) {
													listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
												}
												
												mListdienste.setEntries(DienstArrayEntries);
												mListdienste.setEntryValues(DienstArrayEntries);
												mListdienste.setEnabled(true);
												mcreatewoche.setEnabled(true);
											}
										}
									}
								}
							} else if (children.item(o).getNodeName().trim().equalsIgnoreCase("dienststelle")) {
								
								NodeList children2 = children.item(o).getChildNodes();
								for (int i = 0; i < children2.getLength(); i++) {
									if (children2.item(i).getNodeName().trim().equalsIgnoreCase("itm")) {
										
										NamedNodeMap attr2 = children2.item(i).getAttributes();
										JDienststelle tmp = new JDienststelle();
										tmp.setType(type);
										tmp.setFile(file);
										
										for (int p = 0; p < attr2.getLength(); p++) {
											if (attr2.item(p).getNodeName().trim().equalsIgnoreCase("name")) {
												tmp.setDienststellenName(attr2.item(p).getNodeValue().trim());
											} else if (attr2.item(p).getNodeName().trim().equalsIgnoreCase("addr")) {
												tmp.setDienststellenAddr(attr2.item(p).getNodeValue().trim());
											} else if (attr2.item(p).getNodeName().trim().equalsIgnoreCase("start")) {
												tmp.setStartTagForEIGEN(Integer.parseInt(attr2.item(p).getNodeValue().trim()));
											}
										}
										
										// A station whose start equals that of one already in the
										// list has its start set to -1, so saveFile asks for it
										// again.
										boolean startvorhanden = false;
										for (int l = 0; l < mlistDst.size(); l++) {
											if (mlistDst.get(l).getStartTag() == tmp.getStartTag()) {
									
												startvorhanden = true;
												break;
											}
										}
										
										if (startvorhanden) {
											tmp.setStartTagForEIGEN(-1);
										}
										
										mlistDst.add(tmp);
									}
								}
							} else if (children.item(o).getNodeName().equals("plan")) {
								
								NodeList children2 = children.item(o).getChildNodes();
								if (children2 != null) {
									for (int i = 0; i < children2.getLength(); i++) {
										if (children2.item(i).getNodeName().equals("woche")) {
											
											int foundall = 0;
											
											String mo = "";
											String di = "";
											String mi = "";
											String don = "";
											String fr = "";
											String sa = "";
											String so = "";
											
											NamedNodeMap attr2 = children2.item(i).getAttributes();
											for (int p = 0; p < attr2.getLength(); p++) {
												
												if (attr2.item(p).getNodeName().equals("mo")) {
													foundall++;
													mo = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("di")) {
													foundall++;
													di = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("mi")) {
													foundall++;
													mi = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("do")) {
													foundall++;
													don = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("fr")) {
													foundall++;
													fr = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("sa")) {
													foundall++;
													sa = attr2.item(p).getNodeValue();
												}
												if (attr2.item(p).getNodeName().equals("so")) {
													foundall++;
													so = attr2.item(p).getNodeValue();
												}
											} 
											
											// A week needs all seven day attributes mo to so; the
											// week list is rebuilt after each accepted week.
											if (foundall == 7) {
												mMerkelistWoche.add(mo + "-" + di + "-" + mi + "-" + don + "-" + fr + "-" + sa + "-" + so);
												
												final String[] WochenArrayEntries = mMerkelistWoche.toArray(new String[mMerkelistWoche.size()]);
												mListwoche.setEntries(WochenArrayEntries);
												mListwoche.setEntryValues(WochenArrayEntries);

												mListwoche.setDefaultValue(null);
												mListwoche.setValue(null);
												mListwoche.setEnabled(true);
											}
										}
									}
								}	
							}
						} // ende Schleife
					}
				}
			}
		} catch (Exception e) {
			// Any parse or number error is only logged; whatever was read before it stays in the
			// lists.
			Log.e(getString(R.string.app_name), "JCreateDplanA - loadData " + e.getMessage());
		}
		
		return valid;
	}
	
	/**
	 * Methode um ein Dokument zu finden
	 * 
	 * @param dienststelle	Name der Dienststelle
	 * @return				der Dateiname oder null, wenn keine passende Dienststelle gefunden wurde
	 */
	private String findFile(String dienststelle) {

		JDplanLogik logik = new JDplanLogik(this);

		ArrayList<JDienststelle> list = logik.getAllDienststellen(this);
		String file = null;
		// Reset first so a station with no match is treated as unsecured.
		isSecured = false;
		
		// The first station whose trimmed name matches case-insensitively wins; its file and its
		// plan's secured flag are taken.
		for (int n = 0; n < list.size(); n++) {
			if (list.get(n).getDienststellenName().trim().equalsIgnoreCase(dienststelle.trim())) {
				isSecured = list.get(n).getPlan().isSecured();
				
				file = list.get(n).getFile();
				break;
			}
		}

		return file;
	}

	/**
	 * Methode um den Arbeitsstart für jede Dienststelle zu definieren
	 * 
	 * @param all			Möchte man alle Dienststellen definieren (true)
	 * @param allusers		Soll es für alle Nutzer gespeichert werden (1) oder nur für den aktuellen Nutzer (0)
	 * @param finish		Soll die aktuelle Activity direkt beendet werden
	 */
	private void defineStarttag(boolean all, int allusers, final boolean finish) {

		// The current data is first written to test.xml with the chosen key; test.xml is deleted
		// again at the end of this method.
		saveToXml(true, allusers);
		
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		
		for (int n = 0; n < mlistDst.size(); n++) {
			
			// all = true asks for every station; false asks only for stations whose start is -1.
			if (all || mlistDst.get(n).getStartTag() == -1) {
				
				AlertDialog.Builder builder3 = new AlertDialog.Builder(_self);
				// The title shows today's date as D.M.YYYY; the month gets 1 added because
				// Calendar months start at 0.
				builder3.setTitle(getString(R.string.message_normal_work) +" (" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "." + String.valueOf(cal.get(Calendar.MONTH) + 1) + "." + String.valueOf(cal.get(Calendar.YEAR)) + ") " + getString(R.string.message_for) + ":\n" + mlistDst.get(n).getDienststellenName());
				builder3.setIcon(R.drawable.icon);
				// Not cancelable, so the dialog closes only through its buttons.
				builder3.setCancelable(false);
				
				final int zaehler = n;
				
				GridView gridview = new GridView(_self);
				final MyInt iResult = new MyInt();
				// Seven columns, one per weekday, so each grid row is one week of the plan.
				gridview.setNumColumns(7);
				
				final JDplanLogik logik = new JDplanLogik(_self);
				logik.setDienststelle(mlistDst.get(n).getDienststellenName().trim());
				
				// The grid is offered only when the station's active plan has a non-empty matrix
				// and plan; otherwise a toast names the station.
				if (logik.getActiveDienstplan() != null && logik.getActiveDienstplan().getDienstplanMatrix() != null && logik.getActiveDienstplan().getDienstplanMatrix().size() != 0 && logik.getActiveDienstplan().getDplan() != null
						&& logik.getActiveDienstplan().getDplan().size() != 0) {
					
					if (isSprung) {

						GregorianCalendar ccal = new GregorianCalendar(TimeZone.getDefault());
						// With the shift jump on, the plan's jump date is 1 March of its start
						// year at midnight, matching the sdate attribute saveToXml writes.
						ccal.set(logik.getActiveDienstplan().getStart(), Calendar.MARCH, 1, 0, 0, 0);
						ccal.set(Calendar.MILLISECOND, 0);

						logik.getActiveDienstplan().setSchichtsprungdate(ccal.getTimeInMillis());
					}
					
					MatrixAuswahlAdapter adapter = new MatrixAuswahlAdapter(_self, logik);
					gridview.setAdapter(adapter);
					gridview.setSelector(R.drawable.grid_selector);
					gridview.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
							
							// The first seven cells are not counted: tapping cell 7 gives 0, cell
							// 15 gives 8.
							iResult.setInteger(position - 7);
							
							// All counted cells are reset to the normal background before the
							// tapped one is marked active.
							for (int m = 7; m < logik.getDienstplanLaenge() + 7; m++) {
								if (parent.getChildCount() >= m) {
									final MyGridAuswahlItem itm = (MyGridAuswahlItem) parent.getChildAt(m);
									if (itm != null) {
										itm.setBGNORMAL();
									}
								}
							}
							
							if (parent.getChildCount() >= position) {
								final MyGridAuswahlItem itm = (MyGridAuswahlItem) parent.getChildAt(position);
								if (itm != null) {
									itm.setBGACTIVE();
								}
							}
						}
					});
					
					builder3.setView(gridview);
					builder3.setPositiveButton(getString(R.string.btn_select), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							// A value of -1 shows an error toast and leaves the dialog open.
							if (iResult.getInteger() == -1) {
								Toast.makeText(_self, getString(R.string.toast_error_createplan2), Toast.LENGTH_LONG).show();
							} else {
								
								int sstart = iResult.getInteger();
								
								// The chosen cell is turned into a start value by getStartTagBMO
								// with the plan and its start year, stored on the station, and the
								// real file is saved with the same key choice.
								int starttag = MyPreferences_plan.getStartTagBMO(logik.getActiveDienstplan(), sstart, logik.getActiveDienstplan().getStart());
								mlistDst.get(zaehler).setStartTagForEIGEN(starttag);
								
								if (saveToXml(allusers)) {
									
									// Only with finish set does a toast appear and the activity
									// close after the delay; otherwise the screen stays open.
									if (finish) {
										Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
										waitFinish(_self);
									}
								} else {
									if (finish) {
										Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
										waitFinish(_self);
									}
								}
								
								arg0.cancel();
							}
						}
					});
					builder3.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();		
						}
					});
					
					builder3.create().show();
				} else {
					Toast.makeText(_self, "Error: " + mlistDst.get(n).getDienststellenName().trim() + "\nPlease send error log!", Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// Removes the test file written at the start of this method.
		File dir = getFilesDir();
		if (new File(dir, "test.xml").exists()) {
			new File(dir, "test.xml").delete();
		}
	}
	
	/**
	 * Methode um den Nutzer erst nach 1500 ms aus der Activity zu werfen
	 * 
	 * @param at	die zu beendende Activity
	 */
	private void waitFinish(final Activity at) {
		// Runs on its own thread so the UI thread is not held during the 1500 ms; if the sleep is
		// interrupted, the activity finishes at once.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1500);
					at.finish();
				} catch (Exception e) {
					
					try {
						at.finish();
					} catch (Exception e1) {

						at.finish();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Methode, um die aktuelle(n) Dienstplan(e) (als eigener) zu speichern.
	 * 
	 * @param all			0 = mit dem Schlüssel des aktuellen Nutzers, sonst mit dem Schlüssel für alle Nutzer (ALL)
	 * @return				true, wenn der (die) Dienstplan(dienstpläne) erfolgreich gespeichert wurde(n), sonst false
	 */
	private boolean saveToXml(int all) {
		// Writes the real plan file, not test.xml.
		return saveToXml(false, all);
	}
	
	/**
	 * Maskiert Sonderzeichen für die Verwendung in XML-Attributwerten
	 * 
	 * @param s		der zu maskierende Text
	 * @return		der maskierte Text oder null
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so the & of the other entities is not escaped again: a<b&c becomes
		// a&lt;b&amp;c. Single quotes are left as they are, since every attribute here is written
		// with double quotes.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Methode, um die aktuelle(n) Dienstplan(e) (als eigener) zu speichern.
	 * 
	 * @param test			Soll es eine echte Datei oder eine Test-Datei werden?
	 * @param all			0 = mit dem Schlüssel des aktuellen Nutzers, sonst mit dem Schlüssel für alle Nutzer (ALL)
	 * @return				true, wenn der (die) Dienstplan(dienstpläne) erfolgreich gespeichert wurde(n), sonst false
	 */
	private boolean saveToXml(boolean test, int all) {
		
		// Nothing is written unless there is at least one station, phase and week.
		if (mlistDst.size() == 0 || mMerkelistDienste.size() == 0 || mMerkelistWoche.size() == 0) {
			return false;
		}
		
		// A missing start year becomes the current year and is also kept in start, so later saves
		// reuse it.
		int istart = start;
		if (istart == -1) {
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			cal.setTimeInMillis(System.currentTimeMillis());
			
			istart = cal.get(Calendar.YEAR);
			start = istart;
		}
		
		String strtype = type;
		if (strtype == null) {
			strtype = getString(R.string.EIGENPLAN);
		}
		
		String key;
		// 0 stores the user's own key, any other value the ALL key; loadData later checks this key
		// before reading the plan.
		if (all == 0) {
			key = DienstplanerMain.readKeyFromFile(this);
		} else {
			key = DienstplanerMain.getKeyForMail("ALL");
		}
		
		// The root element carries type, version, key and the optional flags; start and the schema
		// attributes close it below.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dplan type=\"" + strtype + "\" version=\"" + String.valueOf(version) + "\" key=\"" + key + "\"";
		// Only the presence of sdate matters to loadData; its value is fixed.
		if (isSprung) {
			xml += " sdate=\"01.03\" ";
		}
		
		// Dates are written as milliseconds and only when set; -1 means no date.
		if (adate != -1) {
			xml += " adate=\"" + String.valueOf(adate) + "\" ";
		}
		if (bdate != -1) {
			xml += " bdate=\"" + String.valueOf(bdate) + "\" ";
		}
		xml += " start=\"" + String.valueOf(istart) + "\" xsi:noNamespaceSchemaLocation=\"dplan_neu.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">";
		
		xml += "<phasen>";
		
		// Each phase is split on "-" into name, begin and end; only the name is escaped.
		for (int n = 0; n < mMerkelistDienste.size(); n++) {
			
			String[] arr = mMerkelistDienste.get(n).split("-");
			xml += "<itm name=\"" + escapeXml(arr[0].trim()) + "\" beginn=\"" + arr[1] + "\" ende=\"" + arr[2] + "\"/>";
		}
		
		xml += "</phasen>";
		
		xml += "<dienststelle>";
		
		for (int m = 0; m < mlistDst.size(); m++) {
			
			xml += "<itm name=\"" + escapeXml(mlistDst.get(m).getDienststellenName().trim()) + "\" addr=\"" + escapeXml(mlistDst.get(m).getDienststellenAddr()) + "\" ";
			
			// A start is written only when set, so stations without one load with their default.
			if (mlistDst.get(m).getStartTag() != -1) {
				xml += " start=\"" + String.valueOf(mlistDst.get(m).getStartTag()) + "\" ";
			}

			xml += "/>";
		}
		
		xml += "</dienststelle>";
		
		xml += "<plan>";
		
		// Only weeks with exactly seven days are written; others are left out.
		for (int n = 0; mMerkelistWoche != null && n < mMerkelistWoche.size(); n++) {
			
			String[] arr = mMerkelistWoche.get(n).split("-");
			if (arr != null && arr.length == 7) {
				xml += "<woche mo=\"" + escapeXml(arr[0].trim()) + "\" di=\"" + escapeXml(arr[1].trim()) + "\" mi=\"" + escapeXml(arr[2].trim()) + "\" do=\"" + escapeXml(arr[3].trim()) + "\" fr=\"" + escapeXml(arr[4].trim()) + "\" sa=\"" + escapeXml(arr[5].trim()) + "\" so=\"" + escapeXml(arr[6].trim()) + "\"  />";
			}
		}
		xml += "</plan></dplan>";
		
		File backupfile = null;
		String filename = null;
		try {
			// test writes test.xml; an edited plan keeps its file name; a new plan gets an eigen_
			// name.
			if (!test) {
				
				if (deleteOld != null) {
					
					// The old file is renamed to name.bak first so it can be restored if writing
					// fails.
					backupfile = new File(getFilesDir(), deleteOld + ".bak");
					new File(getFilesDir(), deleteOld).renameTo(backupfile);

					filename = deleteOld;
				} else {
					// Built from the first station: spaces removed, "/" turned into "_", lower
					// case, so "Wache 1/A" gives "eigen_wache1_a.xml".
					filename = "eigen_" + mlistDst.get(0).getDienststellenName().trim().replace(" ", "").replace("/", "_").toLowerCase() + ".xml";
				}
			} else {
				filename = "test.xml";
			}
			
			try {
				File file = new File(getFilesDir(), filename);
				
				// An existing file of the target name is deleted before writing.
				if (file.exists()) {
					file.delete();
				}
				
				// The old file is deleted only for real saves; test writes never touch it.
				if ((deleteOld != null) && (!filename.equalsIgnoreCase("test.xml"))) {
					File oldfile = new File(getFilesDir(), deleteOld);
					if (oldfile.exists()) {
						oldfile.delete();
					}
				}
			} catch (Exception e) {
				Log.e(getString(R.string.app_name), "JCreateDplanA - saveToXML " + e.getMessage());
			}
			
			// Editing the station "Standard" always writes standard.xml, whatever name was chosen
			// above.
			if ((oldDst != null) && (oldDst.equals("Standard")) && (!filename.equalsIgnoreCase("test.xml"))) {
				filename = "standard.xml";
			}
			// Remembered for export and upload, which read this exact file afterwards.
			merkeFilename = filename;
			
			// Written as UTF-8 in private mode, matching the encoding named in the XML header.
			OutputStreamWriter fout = new OutputStreamWriter(openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
			fout.write(xml);
			fout.flush();
			fout.close();

			// On success the backup is no longer needed and is removed.
			if (backupfile != null && backupfile.exists()) {
				backupfile.delete();
			}
		} catch (FileNotFoundException e) {
			Log.e(getString(R.string.app_name), "JCreateDplanA - saveToXML " + e.getMessage());
			
			// On failure the backup is renamed back to the old name and false is returned.
			if (backupfile != null && backupfile.exists()) {
				backupfile.renameTo(new File(getFilesDir(), deleteOld));
			}
			
			return false;
			
		} catch (IOException e) {
			Log.e(getString(R.string.app_name), "JCreateDplanA - saveToXML " + e.getMessage());
			
			if (backupfile != null && backupfile.exists()) {
				backupfile.renameTo(new File(getFilesDir(), deleteOld));
			}
			
			return false;
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.createdplanmenu, menu);
		return true;
	}
	
	/**
	 * Methode, um eine Datei zu speichern / erstellen
	 * 
	 * @param export		Soll der Dplan auf den externen Speicher geschrieben werden?
	 * @param share		Soll der Dplan geteilt werden?
	 * @return				immer true
	 */
	private boolean saveFile(final boolean export, final boolean share) {
		
		Intent i = new Intent();
		
		String resdst = "";
		
		// With any list empty a toast is shown and nothing is saved; true is still returned.
		if (mlistDst == null || mlistDst.size() == 0 || mMerkelistDienste == null || mMerkelistDienste.size() == 0
				|| mMerkelistWoche == null || mMerkelistWoche.size() == 0) {
			Toast.makeText(this, getString(R.string.toast_error_alldata), Toast.LENGTH_LONG).show();			
			return true;
		}
		
		boolean founderror = false;
		
		// Every day of every week must name an existing phase, compared by trimmed name; the first
		// unknown name stops the check.
		if (mMerkelistWoche != null && mMerkelistWoche.size() > 0 
				&& mMerkelistDienste != null && mMerkelistDienste.size() > 0) {
			
			for (int n = 0; n < mMerkelistWoche.size(); n++) {
			
				boolean err = false;
				String[] arrwoche = mMerkelistWoche.get(n).split("-");
				
				for (int m = 0; m < arrwoche.length; m++) {
					
					String wochentag = arrwoche[m];
					boolean founddienst = false;
					for (int o = 0; o < mMerkelistDienste.size(); o++) {
						
						String dienst = mMerkelistDienste.get(o);
						if (dienst.split("-")[0].trim().equals(wochentag.trim())) {
							founddienst = true;
							break;
						}
					}
					
					if (!founddienst) {
						founderror = true;
						err = true;
						break;
					}
				}
				
				if (err  || founderror) {
					founderror = true;
					break;
				}
				
			}
		}
		
		if (founderror) {
			
			Toast.makeText(this, getString(R.string.toast_error_createdplan1), Toast.LENGTH_LONG).show();
			return true;
		} else {	
			
			// The result intent is set before any dialog, so the caller receives SAVE with the
			// station list even if the user later cancels.
			i.putExtra(DPLANRESULTTYPE, DPLANRESULT_SAVE);
			
			for (int n = 0; n < mlistDst.size(); n++) {
				
				resdst += mlistDst.get(n).getDienststellenName() + "|";
			}
			
			i.putExtra(DPLANDIENSTSTELLE, resdst);
			
			// Result code 4 is used for both save and delete; the type extra tells them apart.
			setResult(4, i);	
			
			boolean findohnestart = false;
			for (int m = 0; m < mlistDst.size(); m++) {
				
				// A start beyond the plan is cleared: two weeks give 14 days, so the highest valid
				// start is 13.
				if (mlistDst.get(m).getStartTag() > (mMerkelistWoche.size()* 7) - 1) {			
					mlistDst.get(m).setStartTagForEIGEN(-1);
				}
				
				
				if (mlistDst.get(m).getStartTag() == -1) {
					
					findohnestart = true;
					break;
				}
			}
			
			
			final boolean ohnestart = findohnestart;
			
			// Only an edited plan other than standard.xml gets the secure/non-secure choice; new
			// and standard plans are saved with the ALL key at once.
			if (deleteOld != null && !deleteOld.equalsIgnoreCase("standard.xml")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(_self);
				builder.setTitle(getString(R.string.title_secure_dplan));

				builder.setIcon(R.drawable.icon);
				builder.setCancelable(true);
							
				if (!share) {
					builder.setMessage(getString(R.string.message_secure_plan));
				} else {
					builder.setMessage(getString(R.string.message_share_roster));
				}
								
				String btntxt = getString(R.string.btn_nonsecureplan);
				
				// In share mode a neutral Cancel is added and the negative button reads share
				// instead of "not secured".
				if (share) {
					btntxt = getString(R.string.btn_txt_share);
					
					builder.setNeutralButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							dialog.cancel();
						}
					});
				}

				builder.setNegativeButton(btntxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// If any station lacks a start, the user can ignore it and save, or go on
						// to pick the missing start days.
						if (ohnestart) {

							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setTitle(getString(R.string.title_define_startday));

							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);
										
							builder.setMessage(getString(R.string.message_define_startday));
							
							builder.setNegativeButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
									// Non-secure and share save with the ALL key (1).
									if (saveToXml(1)) {
										if (export) {
											// Export copies the saved file into a folder named
											// after the app on external storage; a copy error is
											// only printed.
											File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
											dir.mkdirs();
											
											try {
												MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
											} catch (IOException e) {

												e.printStackTrace();
											}	
										}
										
										if (share) {
											
											shareInBackground();
										} else {
											Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
										}
										
										waitFinish(_self);
									} else {
										Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
										waitFinish(_self);
									}

									arg0.cancel();
								}
							});
							
							builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
									// Asks only stations without a start, saves with the ALL key
									// and closes the activity once a day is picked.
									defineStarttag(false, 1, true);
									
									arg0.cancel();
								}
							});
							
							AlertDialog alert = builder.create();
							alert.show();
							
						} else {
							
							if (saveToXml(1)) {
								if (export) {
									File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
									dir.mkdirs();
									
									try {
										MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								if (share) {
									
									shareInBackground();
								}
								
								Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
								waitFinish(_self);
							} else {
								Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
								waitFinish(_self);
							}
						}
						
					}
				});
				
				// The secure button exists only when not sharing; it saves with the user's own key
				// (0) and never uploads.
				if (!share) {
					builder.setPositiveButton(getString(R.string.btn_secure), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							if (ohnestart) {

								AlertDialog.Builder builder = new AlertDialog.Builder(_self);
								builder.setTitle(getString(R.string.title_define_startday));

								builder.setIcon(R.drawable.icon);
								builder.setCancelable(true);
											
								builder.setMessage(getString(R.string.message_define_startday));
								
								builder.setNegativeButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										// Same save, export and close sequence as the non-secure
										// path, but with the user's key.
										if (saveToXml(0)) {
											if (export) {
												File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
												dir.mkdirs();
												
												try {
													MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
												} catch (IOException e) {
													e.printStackTrace();
												}	
											}
											
											Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
											waitFinish(_self);
										} else {
											Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
											waitFinish(_self);
										}

										arg0.cancel();
									}
								});
								
								builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										defineStarttag(false, 0, true);
										
										arg0.cancel();
									}
								});
								
								AlertDialog alert = builder.create();
								alert.show();
								
							} else {
								
								if (saveToXml(0)) {
									if (export) {
										File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
										dir.mkdirs();
										
										try {
											MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
										} catch (IOException e) {
											e.printStackTrace();
										}	
									}
									
									Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
									waitFinish(_self);
								} else {
									Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
									waitFinish(_self);
								}
							}

						}
					});
				}
				
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				
				// New and standard plans: the same start-day check, then a save with the ALL key.
				if (ohnestart) {

					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
					builder.setTitle(getString(R.string.title_define_startday));

					builder.setIcon(R.drawable.icon);
					builder.setCancelable(true);
								
					builder.setMessage(getString(R.string.message_define_startday));
					
					builder.setNegativeButton(getString(R.string.btn_ignore), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							if (saveToXml(1)) {
								if (export) {
									File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
									dir.mkdirs();
									
									try {
										MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
									} catch (IOException e) {
										e.printStackTrace();
									}	
								}
								
								if (share) {
									
									shareInBackground();
								}
								
								Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
								waitFinish(_self);
							} else {
								Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
								waitFinish(_self);
							}

							arg0.cancel();
						}
					});
					
					builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							defineStarttag(false, 1, true);
							
							arg0.cancel();
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					
				} else {
					
					// All stations have a start: save, optional export and upload, toast and
					// delayed close.
					if (saveToXml(1)) {
						if (export) {
							File dir = new File(Environment.getExternalStorageDirectory(), _self.getString(R.string.app_name));
							dir.mkdirs();
							
							try {
								MyPreferences.copyFile(_self, true, new File(_self.getFilesDir() + "/" + merkeFilename).getAbsolutePath(), new File(dir, merkeFilename).getAbsolutePath());
							} catch (IOException e) {
								e.printStackTrace();
							}	
						}
						
						if (share) {
							
							shareInBackground();
						}
						
						Toast.makeText(_self, getString(R.string.toast_ok_createplan1), Toast.LENGTH_LONG).show();
						waitFinish(_self);
					} else {
						Toast.makeText(_self, getString(R.string.toast_error_createplan3), Toast.LENGTH_LONG).show();
						waitFinish(_self);
					}
				}
			}
		}
		
		return true;
	}
		
	/**
	 * Teilt den gemerkten Plan in einem eigenen Thread und meldet das Ergebnis im UI-Thread
	 */
	private void shareInBackground() {
		new Thread() {
			public void run() {
				// shareFile does network I/O, so it runs off the UI thread; the toast is posted
				// back with runOnUiThread.
				final int result = shareFile(_self, merkeFilename, 1);

				runOnUiThread(new Runnable() {
					public void run() {
						// -1 is a local error, 0 success and 1 to 5 server error codes; any other
						// value shows no toast.
						switch (result) {
						case -1:
							Toast.makeText(_self, getString(R.string.uploaddplan_localerror), Toast.LENGTH_LONG).show();
							break;
						case 0:
							Toast.makeText(_self, getString(R.string.uploaddplan_ok), Toast.LENGTH_LONG).show();
							break;
						case 1:
							Toast.makeText(_self, getString(R.string.uploaddplan_error1), Toast.LENGTH_LONG).show();
							break;
						case 2:
							Toast.makeText(_self, getString(R.string.uploaddplan_error2), Toast.LENGTH_LONG).show();
							break;
						case 3:
							Toast.makeText(_self, getString(R.string.uploaddplan_error3), Toast.LENGTH_LONG).show();
							break;
						case 4:
							Toast.makeText(_self, getString(R.string.uploaddplan_error4), Toast.LENGTH_LONG).show();
							break;
						case 5:
							Toast.makeText(_self, getString(R.string.uploaddplan_error5), Toast.LENGTH_LONG).show();
							break;
						default:
							break;
						}
					}
				});
			}
		}.start();
	}
	

	/**
	 * Methode, um eine Datei zu teilen
	 * 
	 * @param ctx			der Kontext (Activity)
	 * @param filename		der Dateiname in Files
	 * @param server		Nummer des Servers (1-3), an den gesendet wird
	 * @return				-1 bei lokalen Fehlern, 0, wenn die Daten erfolgreich gesendet wurden, sonst der Fehlercode des Servers
	 */
	public static int shareFile(Context ctx, String filename, int server) {

		// -1 is returned for a null name, an unknown server number, or failure on the last server.
		int result = -1;

		if (filename == null) {
			result = -1;
		} else {

			// The thread policy is relaxed to permitAll so the HTTP call is allowed on whichever
			// thread calls this method.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			InputStream in = null;
			
			// The account mail name is sent both in the query string and as a form field.
			String email = DienstplanerMain.getAccountmailname(ctx);
			
			try {
				File fin = new File(ctx.getFilesDir(), filename);
				// The whole file is read byte by byte into memory, hashed, and sent
				// Base64-encoded.
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fin));
				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				int i;
				try {
					while ((i = bis.read()) != -1) {
						bout.write(i);
						bout.flush();
					}
				} finally {
					bis.close();
				}
				bout.flush();
				bout.close();

				// MD5 of the file bytes as a hexadecimal number, sent in the query and the form.
				MessageDigest m = MessageDigest.getInstance("MD5");
			    m.update(bout.toByteArray(), 0, bout.size());
			    String md5 = new BigInteger(1, m.digest()).toString(16);

				try {
					HttpClient http = new DefaultHttpClient();
					
					HttpPost method = null;
					// The server number selects one of three fixed upload endpoints; any other
					// number returns -1 at once.
					if (server == 1) {
						method = new HttpPost("http://upload1.example:8080//uploaddplan.php?md5=" + md5 + "&email=" + Uri.encode(email));
					} else if (server == 2) { 
						method = new HttpPost("http://upload2.example:8080//uploaddplan.php?md5=" + md5 + "&email=" + Uri.encode(email));
					} else if (server == 3) { 
						method = new HttpPost("http://upload3.example:8080//uploaddplan.php?md5=" + md5 + "&email=" + Uri.encode(email));
					} else {
						return -1;
					}

			        // Form fields: md5, email and the Base64 file content under xmlfile.
			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("md5", md5));
			        nameValuePairs.add(new BasicNameValuePair("email", email));
			        nameValuePairs.add(new BasicNameValuePair("xmlfile", Base64.encode(bout.toByteArray())));

			        method.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
					in = http.execute(method).getEntity().getContent();
					
					BufferedInputStream bisResponse = new BufferedInputStream(in);
					ByteArrayOutputStream boutResponse = new ByteArrayOutputStream();

					try {
						while ((i = bisResponse.read()) != -1) {
							boutResponse.write(i);
							boutResponse.flush();
						}
					} finally {
						bisResponse.close();
					}
					boutResponse.flush();
					boutResponse.close();

					String response = new String(boutResponse.toByteArray());
					
					// A response containing "true" means success (0); otherwise the second
					// space-separated token is the error code, so "error 3" gives 3.
					if (response.indexOf("true") != -1) {
						result = 0;
					} else {
						String[] arrresult = response.split(" ");
						
						// If this token is missing or not a number, the outer catch handles it
						// like any other failure and tries the next server.
						result = Integer.parseInt(arrresult[1]);
					}

				} catch (MalformedURLException e) {

					result = -1;
					Log.e("Dienstplaner", "URL error: " + e.getMessage(), e);

				} catch (IOException e) {

					Log.e("Dienstplaner", "IO error: " + e.getMessage(), e);
					// An I/O failure moves on to the next server: 1 fails, 2 is tried, then 3;
					// failure on 3 returns -1.
					result = (server >= 3) ? -1 : shareFile(ctx, filename, server + 1);
				}
			} catch (Exception e) {

				if (e != null && e.getMessage() != null) {
					Log.e("Dienstplaner", e.getMessage());
				}
				
				// Other exceptions follow the same fallback chain up to server 3.
				if (server >= 3) {
					result = -1;
				} else {
					result = shareFile(ctx, filename, server + 1);	
				}
			}
		}

		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent i = new Intent();
		
		String resdst = "";
		
		// Create and export both go through saveFile; only the export flag differs.
		if (item.getItemId() == R.id.cdplanerstellen) {
			saveFile(false, false);
			
			return true;
		
		} else if (item.getItemId() == R.id.cdplanexport) {
			saveFile(true, false);
			
			return true;
		
		} else if (item.getItemId() == R.id.cdplanteilen) {
			// Upload is refused for standard.xml of one fixed station name and for secured plans;
			// both show the same toast.
			if (deleteOld != null && deleteOld.equals("standard.xml") && oldDst != null && oldDst.equals("B\u00fcro")) {
					Toast.makeText(this, getString(R.string.uploaddplan_error6), Toast.LENGTH_LONG).show();
			
			} else if (!isSecured) {
				saveFile(false, true);
			} else {
				Toast.makeText(this, getString(R.string.uploaddplan_error6), Toast.LENGTH_LONG).show();
			}
			
			return true;
		
		} else if (item.getItemId() == R.id.cdplanabbrechen) {

			finish();
			
			return true;

		} else if (item.getItemId() == R.id.cdplandelete) {
			
			// Deleting removes only an edited plan's file; a new plan has no file yet.
			if (deleteOld != null) {
				File file = new File(getFilesDir(), deleteOld);
				if (file.exists()) {
					file.delete();
				}
			}
			
			// The DELETE result lists the stations with a trailing "|" each, then the activity
			// closes after the delay.
			i.putExtra(DPLANRESULTTYPE, DPLANRESULT_DELETE);
			
			for (int n = 0; n < mlistDst.size(); n++) {
				
				resdst += mlistDst.get(n).getDienststellenName() + "|";
			}
			
			i.putExtra(DPLANDIENSTSTELLE, resdst);
			
			setResult(4, i);
			
			waitFinish(_self);
			
			return true;
			
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Group of phases for one rhythm-part length in buildWeeks: len is the part length and dienste
	 * its phases in letter-position order.
	 */
	class JMerkeDienste {
		
		int len = 0;
		ArrayList<String> dienste = new ArrayList<String>();
	}
	
	/**
	 * interne Klasse, um einen Boolean mit unterschiedlichen Inhalt übergeben zu können
	 *
	 */
	
	class bool {
		public boolean result = false;
	}
	
	/**
	 * Methode, um die Custom - Dialog von Android für einen Diensteintrag aufzurufen
	 * 
	 * @param builder		AlertDialog.Builder
	 * @return				den AlertDialog.Builder mit allen vorgegebenen Änderungen
	 */
	private AlertDialog.Builder  createAlertDienstBuilder(AlertDialog.Builder builder) {
		
		// Fills the given builder with the name step and returns it. The chain then asks begin
		// (default 06:00) and end (default 18:00) and appends "name-HHMM-HHMM".
		builder.setTitle(getString(R.string.title_define_dienst_name));
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(true);
		
		final EditText editnamen = new EditText(_self);
		builder.setView(editnamen);
		
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				
				mMerkeDienstnamen = editnamen.getText().toString();
				// "-" is the field separator of a phase entry, so it is replaced by "_"; an empty
				// name shows a toast and ends the chain.
				mMerkeDienstnamen = mMerkeDienstnamen.replace("-", "_");
				if (mMerkeDienstnamen == null || mMerkeDienstnamen.length() == 0) {
					Toast.makeText(_self, getString(R.string.toast_error_createplan1), Toast.LENGTH_LONG).show();
					
					arg0.cancel();
					
				} else {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
					builder.setTitle(getString(R.string.title_define_dienst_begin));
					builder.setIcon(R.drawable.icon);
					builder.setCancelable(true);
					final TimePicker tbegin = new TimePicker(_self);
					tbegin.setIs24HourView(true);
					tbegin.setCurrentHour(6);
					tbegin.setCurrentMinute(0);
					builder.setView(tbegin);
					builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.cancel();
						}
					});
					builder.setPositiveButton(getString(R.string.btn_next), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							
							mMerkeDienstbeginn = "";
							if (tbegin.getCurrentHour() < 10) {
								mMerkeDienstbeginn += "0" + String.valueOf(tbegin.getCurrentHour());
							} else {
								mMerkeDienstbeginn += String.valueOf(tbegin.getCurrentHour());
							}
							if (tbegin.getCurrentMinute() < 10) {
								mMerkeDienstbeginn += "0" + String.valueOf(tbegin.getCurrentMinute());
							} else {
								mMerkeDienstbeginn += String.valueOf(tbegin.getCurrentMinute());
							}
							
							AlertDialog.Builder builder = new AlertDialog.Builder(_self);
							builder.setTitle(getString(R.string.title_define_dienst_end));
							builder.setIcon(R.drawable.icon);
							builder.setCancelable(true);
							final TimePicker tbend = new TimePicker(_self);
							tbend.setIs24HourView(true);
							tbend.setCurrentHour(18);
							tbend.setCurrentMinute(0);
							builder.setView(tbend);
							builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.cancel();
								}
							});
							builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									
									mMerkeDienstEnde = "";
									if (tbend.getCurrentHour() < 10) {
										mMerkeDienstEnde += "0" + String.valueOf(tbend.getCurrentHour());
									} else {
										mMerkeDienstEnde += String.valueOf(tbend.getCurrentHour());
									}
									if (tbend.getCurrentMinute() < 10) {
										mMerkeDienstEnde += "0" + String.valueOf(tbend.getCurrentMinute());
									} else {
										mMerkeDienstEnde += String.valueOf(tbend.getCurrentMinute());
									}
									
									// The new phase is appended at the end; a name used twice
									// gives two entries of the same name.
									mMerkelistDienste.add(mMerkeDienstnamen + "-" + mMerkeDienstbeginn + "-" + mMerkeDienstEnde);
									
									final String[] DienstArrayEntries = mMerkelistDienste.toArray(new String[mMerkelistDienste.size()]);
									// The name-only array is rebuilt so the weekday spinners see
									// the new phase at once.
									listDienstnamen = DienstArrayEntries.clone();
									for (int n = 0; n < listDienstnamen.length;n++) {
										listDienstnamen[n] = listDienstnamen[n].substring(0, listDienstnamen[n].indexOf("-"));
									}

									mListdienste.setEntries(DienstArrayEntries);
									mListdienste.setEntryValues(DienstArrayEntries);
									mListdienste.setEnabled(true);
									mcreatewoche.setEnabled(true);
									
									arg0.cancel();
								}
							});
							
							AlertDialog alert3 = builder.create();
							alert3.show();
							
							
							arg0.cancel();
						}
					});
					
					AlertDialog alert2 = builder.create();
					alert2.show();
					
					arg0.cancel();
				}
			}
		});
		
		return builder;
	}
}
