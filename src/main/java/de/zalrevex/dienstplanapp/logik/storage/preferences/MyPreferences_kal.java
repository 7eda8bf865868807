/*
 * The calendar settings page. It fills the calendar list with names and ids from JCalendar, or
 * disables the list when there are none. It also wires click handlers for the list of custom
 * appointment types, for ICS import from the app folder on external storage, and for the Google
 * import in WebViewA. The ICS import runs on a worker thread behind a progress dialog, which is
 * closed on the UI thread. Custom types are edited through two nested dialogs that share one list,
 * and the list is saved after each save or delete.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.WebViewA;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Einstellungen zum Kalender: Kalender, Anzeige, eigene Terminarten, Import (ICS-Datei, Google-Kalender), DuZ.
 */
public class MyPreferences_kal extends MyPreferences_base {

	/**
	 * Holds this activity, so the anonymous listeners can pass it as the Context.
	 */
	private MyPreferences_kal	ctx;
	/**
	 * A field so that the worker thread's UI callback can dismiss it; null until the first import.
	 */
	private ProgressDialog		pd	= null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_kal);
		ctx=this;

		ListPreference listKalender=(ListPreference) findPreference("calendars");
		ArrayList<Calendar> kalender=JCalendar.getCalendars(this);
		// When there is no calendar list or it is empty, the preference is disabled instead of
		// offering an empty choice.
		if(kalender!=null&&kalender.size()>0){
			String[] namen=new String[kalender.size()];
			String[] ids=new String[kalender.size()];
			for(int n=0; n<kalender.size(); n++){
				namen[n]=kalender.get(n).name;
				// The shown texts are the names, while the stored value is the calendar id as a
				// string.
				ids[n]=String.valueOf(kalender.get(n)._id);
			}
			listKalender.setEntries(namen);
			listKalender.setEntryValues(ids);
		}else{
			listKalender.setEnabled(false);
		}

		findPreference("eigenediensteliste").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				zeigeEigeneTermine();
				return true;
			}
		});

		//-----------------ICS-Datei aus dem Ordner der App importieren--------------------------
		findPreference("icsimport").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				// Only the top level of <external storage>/<app_name> is searched, for names
				// ending in ".ics" in any case.
				File dir=new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
				final File[] dateien=dir.listFiles(new FilenameFilter(){

					@Override
					public boolean accept(File d, String name){
						return name.toLowerCase().endsWith(".ics");
					}
				});
				// listFiles returns null when the folder does not exist. The toast then names the
				// searched path.
				if(dateien==null||dateien.length==0){
					Toast.makeText(ctx, getString(R.string.toast_no_ics)+" "+dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
					return true;
				}
				String[] namen=new String[dateien.length];
				for(int n=0; n<dateien.length; n++){
					namen[n]=dateien[n].getName();
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
				builder.setTitle(getString(R.string.title_select_ics));
				builder.setIcon(R.drawable.icon);
				builder.setItems(namen, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which){
						final File datei=dateien[which];
						// Indeterminate and not cancelable, so it stays until the callback
						// dismisses it.
						pd=ProgressDialog.show(ctx, getString(R.string.btn_import), getString(R.string.title_warten), true, false);
						new Thread(new Runnable(){

							@Override
							public void run(){
								// The import runs off the UI thread, and the OK toast follows once
								// runHelperImport returns.
								MyPreferences.runHelperImport(ctx, Uri.fromFile(datei));
								// The dialog and the toast must be touched on the UI thread, so
								// they are posted back to it.
								runOnUiThread(new Runnable(){

									@Override
									public void run(){
										if(pd!=null){
											pd.dismiss();
										}
										Toast.makeText(ctx, getString(R.string.toast_ok_import), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
					}
				});
				builder.setNegativeButton(getString(R.string.btn_cancel), null);
				builder.create().show();
				return true;
			}
		});

		findPreference("googleimport").setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, WebViewA.class);
				i.putExtra("email", DienstplanerMain.getAccountmailname(ctx));
				startActivity(i);
				return true;
			}
		});
	}

	/***
	 * Liste der eigenen Terminarten: Auswahl bearbeitet, "Hinzufügen" legt eine neue an
	 */
	private void zeigeEigeneTermine(){
		ArrayList<JEigenTermin> gespeichert=MyPreferences.getEigeneTermineList(this);
		// A missing saved list is treated as empty, so "Add" still works.
		final ArrayList<JEigenTermin> list=gespeichert!=null ? gespeichert : new ArrayList<JEigenTermin>();
		String[] namen=new String[list.size()];
		for(int n=0; n<list.size(); n++){
			namen[n]=list.get(n).name;
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_eigene_termine));
		builder.setIcon(R.drawable.icon);
		builder.setItems(namen, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				// which is an index into list, because namen was built in the same order.
				bearbeiteEigenenTermin(list, which);
			}
		});
		builder.setPositiveButton(getString(R.string.btn_add), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				bearbeiteEigenenTermin(list, -1);
			}
		});
		builder.setNegativeButton(getString(R.string.btn_close), null);
		builder.create().show();
	}

	/***
	 * Bearbeitet die Terminart an Position pos (-1: neue Terminart) und speichert die Liste
	 */
	private void bearbeiteEigenenTermin(final ArrayList<JEigenTermin> list, final int pos){
		final View v=getLayoutInflater().inflate(R.layout.eigentermin, null);
		final EditText name=(EditText) v.findViewById(R.id.eigentermin_name);
		final EditText von=(EditText) v.findViewById(R.id.eigentermin_von);
		final EditText bis=(EditText) v.findViewById(R.id.eigentermin_bis);
		final CheckBox dienstlich=(CheckBox) v.findViewById(R.id.eigentermin_dienstlich);
		// With pos -1 the fields stay empty for a new type.
		if(pos!=-1){
			name.setText(list.get(pos).name);
			von.setText(list.get(pos).von);
			bis.setText(list.get(pos).bis);
			dienstlich.setChecked(list.get(pos).dienstlich);
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title_eigene_termine));
		builder.setView(v);
		builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				//Uhrzeiten als 3 oder 4 Ziffern (730, 1415), wie MonatsplanungA sie liest
				if(name.getText().toString().trim().length()==0
							||!von.getText().toString().matches("\\d{3,4}")
							||!bis.getText().toString().matches("\\d{3,4}")){
					// The dialog has already closed at this point, so invalid input only shows the
					// toast and nothing is saved.
					Toast.makeText(ctx, getString(R.string.toast_error_alldata), Toast.LENGTH_LONG).show();
					return;
				}
				JEigenTermin itm;
				if(pos==-1){
					itm=new JEigenTermin();
					// The color is set only when a type is created, so later edits keep it.
					itm.color=MyPreferences.getRandomColor();
					list.add(itm);
				}else{
					itm=list.get(pos);
				}
				itm.name=name.getText().toString().trim();
				itm.von=von.getText().toString();
				itm.bis=bis.getText().toString();
				itm.dienstlich=dienstlich.isChecked();
				// The whole shared list is saved, including any entry that was just added.
				MyPreferences.saveEigeneTermineList(ctx, list);
			}
		});
		if(pos!=-1){
			builder.setNeutralButton(getString(R.string.btn_delete), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which){
					// Removes by index from the list shown in the parent dialog, then saves the
					// shortened list.
					list.remove(pos);
					MyPreferences.saveEigeneTermineList(ctx, list);
				}
			});
		}
		builder.setNegativeButton(getString(R.string.btn_cancel), null);
		builder.create().show();
	}
}
