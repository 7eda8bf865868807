/*
 * Builds a settings screen that both edits stored preferences and sends commands through a single
 * WebastoSMS object, using the number kept in the webastorufnummer entry. onCreate loads the
 * preference XML and leaves at once unless MyPreferences.getWebastoBuy is true. Otherwise it looks
 * up the entries, fills the two list entries, sets which entries are enabled from the stored
 * version, and attaches a listener to each interactive entry. Most listeners follow the same path:
 * create the shared sms on first use, send one command, show an ok or error toast, and write state
 * to MyPreferences only when the send reports success. onResume re-applies the enable state of the
 * number-list entry, and the close menu item refreshes two widget providers before returning the
 * widget id.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider4;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider5;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoSMS;

public class WebastoPreferences extends PreferenceActivity
{


	// Konstanten

	public final static String[] Verzoegerungen = { "0", "5", "10", "15", "20",
			"25", "30", "35", "40", "45", "50", "55", "60" };

	/**
	 * Stored values for the version list, index-aligned with VersionAnzeige, so the first display
	 * label stores "3" and the second stores "2". Elsewhere "2" is the special case, and null or
	 * "3" are handled as the default.
	 */
	public final static String[] Version = { "3", "2" };

	/**
	 * Display labels for the version list, in the same order as Version; reordering one array
	 * without the other would store the wrong value for a label.
	 */
	public final static String[] VersionAnzeige = { "TC3", "TC2 Connect" };

	// Member

	private WebastoPreferences ctx;

	/**
	 * Clickable entry that sends the stop command; it stores no value of its own.
	 */
	private Preference mWebastoStop;

	/**
	 * Entry for the PIN; its change listener always rejects the edit, and a confirmed, successful
	 * send writes the new PIN through MyPreferences instead.
	 */
	private EditTextPreference mWebastoPin;

	/**
	 * Checkbox that sends acclim on or off; its state also decides whether mWebastoNr may be
	 * enabled.
	 */
	private CheckBoxPreference mAcclim;

	/**
	 * Checkbox whose change sends response(true) or response(false); a successful reset also sets
	 * it to checked.
	 */
	private CheckBoxPreference mWebastoResult;

	/**
	 * Entry that opens the mode chooser; its summary shows the current mode as read from
	 * MyPreferences.
	 */
	private Preference mListWebastoModi;

	/**
	 * Entry that sends werkseinstellungen and then resets stored values; it is enabled only while
	 * the version is null or "3".
	 */
	private Preference mWebastoStd;

	/**
	 * Supplies the number each sms is built with, and every send first checks it for null; a
	 * successful reset clears it.
	 */
	private EditTextPreference mWebastoRufnummer;

	/**
	 * Entry for the timer1 value, which is padded to three characters before sending.
	 */
	private EditTextPreference mWebastoMin;

	/**
	 * Opens the dialog for up to five colon-joined values sent through acclim; it is enabled only
	 * for a version of null or "3", and after onResume only when acclim is on.
	 */
	private Preference mWebastoNr;

	/**
	 * List entry filled in onCreate from Verzoegerungen; it has no listener on this screen, so a
	 * choice is stored by the list itself without any send.
	 */
	private ListPreference mWebastoverzoegerung;

	/**
	 * List that chooses the version; its listener switches the enabled entries and the tc flag of
	 * sms.
	 */
	private ListPreference mWebastoVersion;

	/**
	 * Created lazily by whichever action needs it first and then reused for the life of the
	 * activity. The phone number and the list flag are fixed at that creation.
	 * Only the tc2 flag changes later, through setTC in the version listener. A null version is
	 * handled like "3".
	 */
	private WebastoSMS sms = null;

	/**
	 * Id of the widget that opened this screen, read from the launch intent. It stays
	 * INVALID_APPWIDGET_ID when no extras are passed, and it is used for the widget updates and
	 * the result on close.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	// Member-Methoden

	@Override
	protected void onResume()
	{
		// Runs after onCreate and on each return to the screen, so this check overrides the
		// version-only enabling done in onCreate: with version "3" but acclim off, mWebastoNr ends
		// up disabled.
		super.onResume();
		// The number-list entry is enabled only with acclim on and a version handled like "3".
		if (MyPreferences.getWebastoAcclim(this) && ((MyPreferences.getWebastoVersion(this) == null)
				|| MyPreferences.getWebastoVersion(this).equals("3")))
		{
			mWebastoNr.setEnabled(true);
		}
		else
		{
			mWebastoNr.setEnabled(false);
		}
	}

	/**
	 * Sets up the whole screen; the anonymous listeners below close over the fields assigned here,
	 * so the lookups must come before them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Loaded before the purchase check, so on the finish path the screen is built but no
		// listeners are ever attached.
		addPreferencesFromResource(R.xml.webasto);

		// Kept as a field so the anonymous listeners can reach the activity; inside them a plain
		// this would mean the listener object.
		ctx = this;

		// Without the stored flag the activity closes immediately. Calling finish inside onCreate
		// makes Android skip onStart and onResume, which matters because onResume uses mWebastoNr,
		// still null on this path.
		if (!MyPreferences.getWebastoBuy(ctx))
		{
			finish();
			return;
		}

		// When DienstplanerMain.hasMenuButton is true the action bar is hidden; getActionBar may
		// return null, hence the check.
		if (DienstplanerMain.hasMenuButton(this))
		{
			ActionBar actionBar = this.getActionBar();
			if (actionBar != null)
			{
				actionBar.hide();
			}
		}

		// Keys must match those in R.xml.webasto. A missing key makes findPreference return null
		// and leads to a later NullPointerException, and an entry of another type makes the cast
		// throw ClassCastException.
		mListWebastoModi = findPreference("listwebasto1");
		mWebastoStop = findPreference("webastostop");
		mWebastoRufnummer = (EditTextPreference) findPreference("webastorufnummer");
		mWebastoMin = (EditTextPreference) findPreference("webastomin");
		mWebastoPin = (EditTextPreference) findPreference("webastopin");
		mWebastoNr = findPreference("webastonr");
		mWebastoResult = (CheckBoxPreference) findPreference("webastoresult");
		mWebastoverzoegerung = (ListPreference) findPreference("webastoverzoegerung");
		mWebastoVersion = (ListPreference) findPreference("webastoversion");
		mWebastoStd = findPreference("webastostd");
		mAcclim = (CheckBoxPreference) findPreference("webastoacclim");

		// Entries and values are the same array, so the stored value is the shown number itself,
		// from "0" to "60" in steps of five, thirteen choices in all.
		mWebastoverzoegerung.setEntries(Verzoegerungen);
		mWebastoverzoegerung.setEntryValues(Verzoegerungen);

		// Labels and stored values come from two parallel arrays, so choosing the first label
		// stores "3".
		mWebastoVersion.setEntries(VersionAnzeige);
		mWebastoVersion.setEntryValues(Version);

		// Initial enable state from the stored version alone: null or "3" enables mode, number
		// list and reset, and any other value, such as "2", disables all three.
		if ((MyPreferences.getWebastoVersion(ctx) == null)
				|| (MyPreferences.getWebastoVersion(ctx).equals("3")))
		{
			mListWebastoModi.setEnabled(true);
			mWebastoNr.setEnabled(true);
			mWebastoStd.setEnabled(true);
		}
		else
		{
			mListWebastoModi.setEnabled(false);
			mWebastoNr.setEnabled(false);
			mWebastoStd.setEnabled(false);
		}

		// getExtras returns null when the intent carries no extras, and mAppWidgetId then keeps
		// its initial invalid id.
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null)
		{
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Reset: sends werkseinstellungen with the stored PIN and, on success, puts stored values
		// and visible entries back to fixed defaults.
		mWebastoStd
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{

						// First use builds sms, and the same block repeats in each listener below:
						// version "2" passes true as the last argument, while null or "3" pass
						// false.
						if (sms == null)
						{
							if (MyPreferences.getWebastoVersion(ctx) == null)
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										false);
							}
							else if (MyPreferences.getWebastoVersion(ctx)
									.equals("3"))
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										false);
							}
							else if (MyPreferences.getWebastoVersion(ctx)
									.equals("2"))
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										true);
							}
						}

						// The short-circuit && skips the send when no number is entered, so a null
						// number ends in the error toast without calling sms.
						if ((mWebastoRufnummer.getText() != null)
								&& (sms.werkseinstellungen(MyPreferences
										.getWebastoPin(ctx))))
						{
							Toast.makeText(ctx,
									getString(R.string.webasto_options_ok1),
									Toast.LENGTH_LONG).show();
							// The stored version, mode, number list and PIN are reset first, then
							// the visible entries: the number is cleared, the timer value becomes
							// "60", the PIN entry gets the same default PIN, and the result
							// checkbox is checked.
							MyPreferences.setWebastoVersion(ctx, null);
							MyPreferences
									.setWebastoMode(ctx, "WINTER");
							MyPreferences.setWebastoNr(ctx, null);
							MyPreferences.setWebastoPin(ctx, "1234");
							mWebastoRufnummer.setText(null);
							mWebastoMin.setText("60");
							mWebastoPin.setText("1234");
							mWebastoResult.setChecked(true);

							// The mode is read back after being set to "WINTER" above, so the
							// first branch normally sets the summary; the three branches mirror
							// the summary logic at the end of onCreate.
							if (MyPreferences.getWebastoMode(ctx).equals(
									"WINTER"))
							{
								mListWebastoModi
										.setSummary(getString(R.string.webasto_options_mode_1_sum));
							}
							else if (MyPreferences.getWebastoMode(ctx).equals(
									"SUMMER"))
							{
								mListWebastoModi
										.setSummary(getString(R.string.webasto_options_mode_2_sum));
							}
							else if (MyPreferences.getWebastoMode(ctx)
									.startsWith("AUTOMODE:"))
							{
								mListWebastoModi
										.setSummary(getString(R.string.webasto_options_mode_3_suma)
												+ MyPreferences
														.getWebastoMode(ctx)
														.substring(9)
												+ getString(R.string.webasto_options_mode_3_sumb));
							}

						}
						else
						{
							Toast.makeText(ctx,
									getString(R.string.webasto_options_err1),
									Toast.LENGTH_LONG).show();
						}

						// Returning false lets the default click handling continue; this entry
						// stores nothing itself.
						return false;
					}
				});

		// Stop: sends stop with the stored PIN; nothing is saved either way, and only a toast
		// reports the result.
		mWebastoStop
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{
						if (sms == null)
						{
							if (MyPreferences.getWebastoVersion(ctx) == null)
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										false);
							}
							else if (MyPreferences.getWebastoVersion(ctx)
									.equals("3"))
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										false);
							}
							else if (MyPreferences.getWebastoVersion(ctx)
									.equals("2"))
							{
								sms = new WebastoSMS(ctx,
										mWebastoRufnummer.getText(), false,
										true);
							}
						}

						if ((mWebastoRufnummer.getText() != null)
								&& (sms.stop(MyPreferences
										.getWebastoPin(WebastoPreferences.this.ctx))))
						{
							Toast.makeText(ctx,
									getString(R.string.webasto_options_ok1),
									Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(ctx,
									getString(R.string.webasto_options_err1),
									Toast.LENGTH_LONG).show();
						return false;
					}
				});

		// Version change listener; it sends nothing and only adjusts sms and the enabled entries.
		mWebastoVersion
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{
						// Version "2" switches an existing sms to the TC mode through setTC(true)
						// and disables mode, number list and reset. Any other value reverses both;
						// the number list is enabled again only with acclim on.
						// Returning true lets the ListPreference store the chosen value.
						if (((String) newValue).equals("2"))
						{
							// The chosen value decides here, not the stored one: both inner
							// branches build sms with tc true, and an existing sms is switched
							// through setTC.
							if (sms == null)
							{
								if (MyPreferences.getWebastoVersion(ctx) == null)
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											true);
								}
								else
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											true);
								}
							}
							else
							{
								sms.setTC(true);
							}
							mListWebastoModi.setEnabled(false);
							mWebastoNr.setEnabled(false);
							mWebastoStd.setEnabled(false);
						}
						else
						{
							if (sms == null)
							{
								if (MyPreferences.getWebastoVersion(ctx) == null)
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
							}
							else
							{
								// setTC(false) keeps the existing sms but clears the tc flag, so
								// it matches a freshly built sms for version "3".
								sms.setTC(false);
							}
							mListWebastoModi.setEnabled(true);
							mWebastoNr.setEnabled(MyPreferences.getWebastoAcclim(ctx));
							mWebastoStd.setEnabled(true);
						}
						return true;
					}
				});

		// Result checkbox: each change sends response with the new checked state and the stored
		// PIN.
		mWebastoResult
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{

						// newValue is the checkbox state the user is switching to, not the current
						// one.
						if ((Boolean) newValue)
						{
							if (sms == null)
							{
								if (MyPreferences.getWebastoVersion(ctx) == null)
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("3"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("2"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											true);
								}
							}

							// Only a toast reports the outcome; neither branch writes anything to
							// MyPreferences.
							if ((mWebastoRufnummer.getText() != null)
									&& (sms.response(
											true,
											MyPreferences
													.getWebastoPin(WebastoPreferences.this.ctx))))
							{
								Toast.makeText(ctx,
										getString(R.string.webasto_options_ok1),
										Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(ctx,
										getString(R.string.webasto_options_err1),
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{

							if (sms == null)
							{
								if (MyPreferences.getWebastoVersion(ctx) == null)
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("3"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("2"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											true);
								}
							}

							if ((mWebastoRufnummer.getText() != null)
									&& (sms.response(
											false,
											MyPreferences
													.getWebastoPin(WebastoPreferences.this.ctx))))
							{
								Toast.makeText(ctx,
										getString(R.string.webasto_options_ok1),
										Toast.LENGTH_LONG).show();
							}
							else
							{
								Toast.makeText(ctx,
										getString(R.string.webasto_options_err1),
										Toast.LENGTH_LONG).show();
							}
						}
						// Returning true lets the checkbox keep the new state even when the send
						// fails.
						return true;
					}
				});

		// Timer value: normalises the input to exactly three characters and sends it through
		// timer1; the returned result decides whether the entry stores the new text.
		mWebastoMin
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{

						boolean result = true;
						// The cast takes the String passed by the EditTextPreference, and trim
						// removes surrounding spaces before the length checks.
						String newStr = ((String) newValue).trim();

						// Pads short input to three characters in two steps: "5" becomes "05" here
						// and "005" in the next check, "45" is padded only by the next check to
						// "045", and "120" passes untouched.
						if ((newStr != null) && (newStr.length() < 3)
								&& (newStr.length() == 1))
							newStr = "0" + newStr;

						if ((newStr != null) && (newStr.length() < 3)
								&& (newStr.length() == 2))
							newStr = "0" + newStr;

						// Empty input, or anything longer than three characters such as "1234",
						// fails this test and gets err3 without a send; only the length is checked
						// here.
						if ((newStr != null) && (newStr.length() == 3))
						{
							if (sms == null)
							{
								if (MyPreferences.getWebastoVersion(ctx) == null)
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("3"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											false);
								}
								else if (MyPreferences.getWebastoVersion(ctx)
										.equals("2"))
								{
									sms = new WebastoSMS(ctx,
											mWebastoRufnummer.getText(), false,
											true);
								}
							}

							// timer1 receives the padded newStr, while on success the entry stores
							// newValue as typed: for input "5", timer1 gets "005" and the entry
							// keeps "5".
							if ((mWebastoRufnummer.getText() != null)
									&& (sms.timer1(
											newStr,
											MyPreferences
													.getWebastoPin(WebastoPreferences.this.ctx))))
							{
								Toast.makeText(ctx,
										getString(R.string.webasto_options_ok1),
										Toast.LENGTH_LONG).show();
							}
							else
							{
								// A failed send rejects the change, so the entry keeps its
								// previous value.
								result = false;
								Toast.makeText(ctx,
										getString(R.string.webasto_options_err1),
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(ctx,
									getString(R.string.webasto_options_err3),
									Toast.LENGTH_LONG).show();
							result = false;
						}
						return result;
					}
				});

		// Number list: a dialog with five text fields, prefilled from the stored colon-joined
		// string; saving asks for confirmation before sending.
		mWebastoNr
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{

						AlertDialog.Builder builder;

						builder = new AlertDialog.Builder(ctx);
						builder.setTitle(getString(R.string.webasto_options_title1));
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);

						// The root view of webastonrlayout must be a ScrollView for the cast below
						// to succeed.
						LayoutInflater inflater = getLayoutInflater();
						ScrollView dialoglayout = (ScrollView) inflater
								.inflate(R.layout.webastonrlayout,
										(ViewGroup) findViewById(R.id.webastonrlayout));
						builder.setView(dialoglayout);

						// The five fields are final so the save listener below can read them.
						final EditText ewert1 = (EditText) dialoglayout
								.findViewById(R.id.editText1);
						final EditText ewert2 = (EditText) dialoglayout
								.findViewById(R.id.editText2);
						final EditText ewert3 = (EditText) dialoglayout
								.findViewById(R.id.editText3);
						final EditText ewert4 = (EditText) dialoglayout
								.findViewById(R.id.editText4);
						final EditText ewert5 = (EditText) dialoglayout
								.findViewById(R.id.editText5);

						// Prefill example: stored "111:222" splits into two parts and fills ewert1
						// and ewert2, while ":222" gives an empty first part that is skipped, so
						// only ewert2 is filled. Java's split drops trailing empty parts, and a
						// string with more than five parts matches no branch and fills nothing.
						if (MyPreferences.getWebastoNr(ctx) != null)
						{
							String arr[] = MyPreferences.getWebastoNr(ctx)
									.split(":");
							if (arr.length == 1)
							{
								if ((arr[0] != null) && (arr[0].length() > 0))
								{
									ewert1.setText(arr[0].trim());
								}
							}
							else if (arr.length == 2)
							{
								if ((arr[0] != null) && (arr[0].length() > 0))
								{
									ewert1.setText(arr[0].trim());
								}
								if ((arr[1] != null) && (arr[1].length() > 0))
								{
									ewert2.setText(arr[1].trim());
								}
							}
							else if (arr.length == 3)
							{
								if ((arr[0] != null) && (arr[0].length() > 0))
								{
									ewert1.setText(arr[0].trim());
								}
								if ((arr[1] != null) && (arr[1].length() > 0))
								{
									ewert2.setText(arr[1].trim());
								}
								if ((arr[2] != null) && (arr[2].length() > 0))
								{
									ewert3.setText(arr[2].trim());
								}
							}
							else if (arr.length == 4)
							{
								if ((arr[0] != null) && (arr[0].length() > 0))
								{
									ewert1.setText(arr[0].trim());
								}
								if ((arr[1] != null) && (arr[1].length() > 0))
								{
									ewert2.setText(arr[1].trim());
								}
								if ((arr[2] != null) && (arr[2].length() > 0))
								{
									ewert3.setText(arr[2].trim());
								}
								if ((arr[3] != null) && (arr[3].length() > 0))
								{
									ewert4.setText(arr[3].trim());
								}
							}
							else if (arr.length == 5)
							{
								if ((arr[0] != null) && (arr[0].length() > 0))
								{
									ewert1.setText(arr[0].trim());
								}
								if ((arr[1] != null) && (arr[1].length() > 0))
								{
									ewert2.setText(arr[1].trim());
								}
								if ((arr[2] != null) && (arr[2].length() > 0))
								{
									ewert3.setText(arr[2].trim());
								}
								if ((arr[3] != null) && (arr[3].length() > 0))
								{
									ewert4.setText(arr[3].trim());
								}
								if ((arr[4] != null) && (arr[4].length() > 0))
								{
									ewert5.setText(arr[4].trim());
								}
							}
						}
						builder.setNegativeButton(
								ctx.getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int id)
									{
										dialog.cancel();
									}
								});
						// Save joins the non-empty trimmed fields with colons in field order:
						// "111", "", "333" become "111:333", and all-empty fields give "". It then
						// opens a second dialog instead of sending at once.
						builder.setPositiveButton(
								ctx.getString(R.string.btn_save),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int id)
									{
										dialog.cancel();

										String nr = "";
										if ((ewert1.getText() != null)
												&& (ewert1.getText().toString()
														.trim().length() > 0))
										{
											nr = ewert1.getText().toString()
													.trim();
										}
										if ((ewert2.getText() != null)
												&& (ewert2.getText().toString()
														.trim().length() > 0))
										{
											nr = nr
													+ ":"
													+ ewert2.getText()
															.toString().trim();
										}
										if ((ewert3.getText() != null)
												&& (ewert3.getText().toString()
														.trim().length() > 0))
										{
											nr = nr
													+ ":"
													+ ewert3.getText()
															.toString().trim();
										}
										if ((ewert4.getText() != null)
												&& (ewert4.getText().toString()
														.trim().length() > 0))
										{
											nr = nr
													+ ":"
													+ ewert4.getText()
															.toString().trim();
										}
										if ((ewert5.getText() != null)
												&& (ewert5.getText().toString()
														.trim().length() > 0))
										{
											nr = nr
													+ ":"
													+ ewert5.getText()
															.toString().trim();
										}

										AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
										builder2.setTitle(getString(R.string.webasto_options_title4));
										builder2.setIcon(R.drawable.icon);
										builder2.setCancelable(true);

										// Final copy of nr so the confirm listener can capture it;
										// nr itself is reassigned above and cannot be captured.
										final String nr2 = new String(nr);
										builder2.setPositiveButton(
												ctx.getString(R.string.btn_save),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int id)
													{
														dialog.cancel();

														if (sms == null)
														{
															if (MyPreferences
																	.getWebastoVersion(ctx) == null)
															{
																sms = new WebastoSMS(
																		ctx,
																		mWebastoRufnummer
																				.getText(),
																		false,
																		false);
															}
															else if (MyPreferences
																	.getWebastoVersion(
																			ctx)
																	.equals("3"))
															{
																sms = new WebastoSMS(
																		ctx,
																		mWebastoRufnummer
																				.getText(),
																		false,
																		false);
															}
															else if (MyPreferences
																	.getWebastoVersion(
																			ctx)
																	.equals("2"))
															{
																sms = new WebastoSMS(
																		ctx,
																		mWebastoRufnummer
																				.getText(),
																		false,
																		true);
															}
														}

														// This acclim overload takes the joined list first
														// and the PIN second. The list is stored only after
														// the send reports success, so a failed send leaves
														// the previous list for the next prefill.
														if ((mWebastoRufnummer
																.getText() != null)
																&& (sms.acclim(
																		nr2,
																		MyPreferences
																				.getWebastoPin(WebastoPreferences.this.ctx))))
														{
															Toast.makeText(
																	ctx,
																	getString(R.string.webasto_options_ok1),
																	Toast.LENGTH_LONG)
																	.show();
															MyPreferences
																	.setWebastoNr(
																			ctx,
																			nr2);
														}
														else
														{
															Toast.makeText(
																	ctx,
																	getString(R.string.webasto_options_err1),
																	Toast.LENGTH_LONG)
																	.show();
														}
													}
												});
										builder2.setNegativeButton(
												ctx.getString(R.string.btn_cancel),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(
															DialogInterface dialog,
															int id)
													{
														dialog.cancel();
													}
												});
										builder2.create().show();
									}
								});

						builder.create().show();
						// Returns false so the framework continues its own click handling.
						return false;
					}
				});

		// PIN: accepts exactly four characters that parse as an int, then asks for confirmation.
		// The listener always returns false, so the entry never stores the typed text itself.
		mWebastoPin
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
				{
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue)
					{

						String newStr = ((String) newValue).trim();

						if ((newStr != null) && (newStr.length() == 4))
						{
							try
							{
								// Used only as a check: a NumberFormatException lands in the catch
								// below and shows err4, so "12a4" is rejected.
								Integer.parseInt(newStr);

								AlertDialog.Builder builder = new AlertDialog.Builder(
										ctx);
								builder.setTitle(getString(R.string.webasto_options_title4));
								builder.setIcon(R.drawable.icon);
								builder.setCancelable(true);

								// Final copy captured by the confirm listener.
								final String newPin = new String(newStr);
								builder.setPositiveButton(
										ctx.getString(R.string.btn_save),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int id)
											{
												dialog.cancel();

												if (sms == null)
												{
													if (MyPreferences
															.getWebastoVersion(ctx) == null)
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (MyPreferences
															.getWebastoVersion(
																	ctx)
															.equals("3"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (MyPreferences
															.getWebastoVersion(
																	ctx)
															.equals("2"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, true);
													}
												}

												// pin gets the old stored PIN first and the new one
												// second. The new PIN is stored only after success,
												// so later commands keep using the old PIN when the
												// send fails.
												if ((mWebastoRufnummer.getText() != null)
														&& (sms.pin(
																MyPreferences
																		.getWebastoPin(WebastoPreferences.this.ctx),
																newPin)))
												{
													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_ok1),
															Toast.LENGTH_LONG)
															.show();
													MyPreferences.setWebastoPin(
															ctx, newPin);
												}
												else
												{
													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_err1),
															Toast.LENGTH_LONG)
															.show();
												}
											}
										});

								builder.setNegativeButton(
										ctx.getString(R.string.btn_cancel),
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int id)
											{
												dialog.cancel();
											}
										});
								builder.create().show();
							}
							catch (Exception e)
							{
								// Reached when parsing fails; it shows the same message as a wrong
								// length.
								Toast.makeText(
										ctx,
										getString(R.string.webasto_options_err4),
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(ctx,
									getString(R.string.webasto_options_err4),
									Toast.LENGTH_LONG).show();
						}
						return false;
					}
				});

		// Acclim: sends acclim with the stored PIN and the new checkbox state. On success it
		// stores the state and sets whether mWebastoNr is enabled.
		mAcclim.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue)
			{

				if ((Boolean) newValue)
				{
					// Akklima ein

					if (sms == null)
					{
						if (MyPreferences.getWebastoVersion(ctx) == null)
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, false);
						}
						else if (MyPreferences.getWebastoVersion(ctx).equals(
								"3"))
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, false);
						}
						else if (MyPreferences.getWebastoVersion(ctx).equals(
								"2"))
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, true);
						}
					}

					// Here acclim takes the PIN first and a boolean second, unlike the list
					// overload used by the number dialog.
					if ((mWebastoRufnummer.getText() != null)
							&& (sms.acclim(
									MyPreferences
											.getWebastoPin(WebastoPreferences.this.ctx),
									true)))
					{

						MyPreferences.setWebastoAcclim(ctx, (Boolean) newValue);
						// The number-list entry follows the acclim state: enabled when switched
						// on while the version allows it (reset enabled), disabled when switched off.
						mWebastoNr.setEnabled(mWebastoStd.isEnabled());

						Toast.makeText(ctx,
								getString(R.string.webasto_options_ok1),
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(ctx,
								getString(R.string.webasto_options_err1),
								Toast.LENGTH_LONG).show();
				}
				else
				{
					// Akklima aus

					if (sms == null)
					{
						if (MyPreferences.getWebastoVersion(ctx) == null)
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, false);
						}
						else if (MyPreferences.getWebastoVersion(ctx).equals(
								"3"))
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, false);
						}
						else if (MyPreferences.getWebastoVersion(ctx).equals(
								"2"))
						{
							sms = new WebastoSMS(ctx,
									mWebastoRufnummer.getText(), false, true);
						}
					}

					if ((mWebastoRufnummer.getText() != null)
							&& (sms.acclim(
									MyPreferences
											.getWebastoPin(WebastoPreferences.this.ctx),
									false)))
					{

						MyPreferences.setWebastoAcclim(ctx, (Boolean) newValue);
						// Switching acclim off disables the number list whatever the version is.
						mWebastoNr.setEnabled(false);

						Toast.makeText(ctx,
								getString(R.string.webasto_options_ok1),
								Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(ctx,
								getString(R.string.webasto_options_err1),
								Toast.LENGTH_LONG).show();
				}
				// Returns true in both branches, so the checkbox takes the new state whether or
				// not the send succeeded; only the MyPreferences write depends on success.
				return true;
			}
		});

		// Mode chooser: lists three modes. The first two send at once, and the third opens a
		// further dialog asking for a degree value.
		mListWebastoModi
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
				{
					@Override
					public boolean onPreferenceClick(Preference preference)
					{

						AlertDialog.Builder builder;

						builder = new AlertDialog.Builder(ctx);
						builder.setTitle(getString(R.string.webasto_options_title2));
						builder.setIcon(R.drawable.icon);
						builder.setCancelable(true);
						builder.setNegativeButton(
								ctx.getString(R.string.btn_cancel),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int id)
									{
										dialog.cancel();
									}
								});
						// Array order must match the switch below: index 0 sends winter, 1 sends
						// summer, and 2 opens the automatic mode dialog.
						final String[] Betriebsmodi = {
								ctx.getString(R.string.webasto_options_mode_1),
								ctx.getString(R.string.webasto_options_mode_2),
								ctx.getString(R.string.webasto_options_mode_3) };
						// -1 means no item is preselected, so each time it opens nothing is
						// checked.
						builder.setSingleChoiceItems(Betriebsmodi, -1,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(
											DialogInterface dialog, int item)
									{

										// The chooser closes before sending, and the third case
										// opens its dialog separately.
										dialog.cancel();

										switch (item)
										{
											case 0:

												if (sms == null)
												{
													if (MyPreferences
															.getWebastoVersion(ctx) == null)
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (MyPreferences
															.getWebastoVersion(
																	ctx)
															.equals("3"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (MyPreferences
															.getWebastoVersion(
																	ctx)
															.equals("2"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, true);
													}
												}

												// winter takes no PIN, unlike stop, timer1 and the
												// PIN-based sends on this screen.
												if ((mWebastoRufnummer.getText() != null)
														&& (sms.winter()))
												{

													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_ok1),
															Toast.LENGTH_LONG)
															.show();

													// The stored mode string and the summary change only
													// after a successful send.
													MyPreferences
															.setWebastoMode(
																	ctx,
																	"WINTER");
													mListWebastoModi
															.setSummary(getString(R.string.webasto_options_mode_1_sum));

												}
												else
													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_err1),
															Toast.LENGTH_LONG)
															.show();
												break;
											case 1:

												if (sms == null)
												{
													// Reads the version once into a local instead of
													// once per comparison; the resulting choice is the
													// same as in case 0.
													String version = MyPreferences
															.getWebastoVersion(ctx);
													if (version == null)
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (version.equals("3"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, false);
													}
													else if (version.equals("2"))
													{
														sms = new WebastoSMS(
																ctx,
																mWebastoRufnummer
																		.getText(),
																false, true);
													}
												}

												if ((mWebastoRufnummer.getText() != null)
														&& (sms.summer()))
												{
													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_ok1),
															Toast.LENGTH_LONG)
															.show();

													MyPreferences
															.setWebastoMode(
																	ctx,
																	"SUMMER");
													mListWebastoModi
															.setSummary(getString(R.string.webasto_options_mode_2_sum));
												}
												else
													Toast.makeText(
															ctx,
															getString(R.string.webasto_options_err1),
															Toast.LENGTH_LONG)
															.show();

												break;
											// Automatic mode asks for a degree value in a third
											// dialog before anything is sent.
											case 2:

												// Automatik-Modus
												AlertDialog.Builder builder = new AlertDialog.Builder(
														ctx);
												builder.setTitle(getString(R.string.webasto_options_title3));
												builder.setIcon(R.drawable.icon);
												builder.setCancelable(true);
												final EditText editgrad = new EditText(
														ctx);
												// Number input type, so the keyboard offers digits.
												editgrad.setInputType(InputType.TYPE_CLASS_NUMBER);
												String modestring = MyPreferences
														.getWebastoMode(ctx);
												// Prefill from a stored automatic mode:
												// "AUTOMODE:07" gives "07", since the prefix with
												// its colon is nine characters; otherwise the field
												// starts at "20".
												if (modestring
														.startsWith("AUTOMODE"))
												{
													editgrad.setText(modestring
															.substring(9));
												}
												else
												{
													// Vorgabe
													editgrad.setText("20");
												}

												builder.setView(editgrad);
												builder.setNegativeButton(
														ctx.getString(R.string.btn_cancel),
														new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int id)
															{
																dialog.cancel();
															}
														});
												// Save sends automode with the trimmed text and,
												// when it is accepted, stores the returned number as
												// the mode.
												builder.setPositiveButton(
														ctx.getString(R.string.btn_save),
														new DialogInterface.OnClickListener()
														{

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which)
															{

																dialog.cancel();

																if (sms == null)
																{
																	if (MyPreferences
																			.getWebastoVersion(ctx) == null)
																	{
																		sms = new WebastoSMS(
																				ctx,
																				mWebastoRufnummer
																						.getText(),
																				false,
																				false);
																	}
																	else if (MyPreferences
																			.getWebastoVersion(
																					ctx)
																			.equals("3"))
																	{
																		sms = new WebastoSMS(
																				ctx,
																				mWebastoRufnummer
																						.getText(),
																				false,
																				false);
																	}
																	else if (MyPreferences
																			.getWebastoVersion(
																					ctx)
																			.equals("2"))
																	{
																		sms = new WebastoSMS(
																				ctx,
																				mWebastoRufnummer
																						.getText(),
																				false,
																				true);
																	}
																}

																// Stays 0 unless automode is called; automode
																// returning -1 marks a rejected value and leads to
																// err2.
																int grad = 0;

																if ((editgrad
																		.getText() != null)
																		&& ((editgrad
																				.getText() == null)
																				|| (((grad = sms
																						.automode(editgrad
																								.getText()
																								.toString()
																								.trim()))) != -1)))
																{
																	Toast.makeText(
																			ctx,
																			getString(R.string.webasto_options_ok1),
																			Toast.LENGTH_LONG)
																			.show();
																	// Pads to two digits so that substring(9) in the
																	// summaries yields a two-digit number: 7 is stored
																	// as "AUTOMODE:07", 21 as "AUTOMODE:21".
																	if (grad < 10)
																	{
																		MyPreferences.setWebastoMode(
																				ctx,
																				"AUTOMODE:0"
																						+ String.valueOf(grad));
																	}
																	else
																	{
																		MyPreferences.setWebastoMode(
																				ctx,
																				"AUTOMODE:"
																						+ String.valueOf(grad));
																	}
																	// The summary reads the stored mode back and shows
																	// the digits after the prefix between two string
																	// resources.
																	mListWebastoModi
																			.setSummary(getString(R.string.webasto_options_mode_3_suma)
																					+ MyPreferences
																							.getWebastoMode(ctx)
																							.substring(9)
																					+ getString(R.string.webasto_options_mode_3_sumb));
																}
																else
																{
																	// err2 marks a rejected degree value, separate from
																	// the err1 used for other failed sends.
																	Toast.makeText(
																			ctx,
																			getString(R.string.webasto_options_err2),
																			Toast.LENGTH_LONG)
																			.show();
																}
															}
														});
												builder.create().show();

												break;
										}
									}
								});
						builder.create().show();
						// Returns false; the summary, not a stored value of this entry, shows the
						// chosen mode.
						return false;
					}
				});

		// Sets the starting summary from the stored mode; a value matching none of the three forms
		// leaves the summary from the XML unchanged.
		if (MyPreferences.getWebastoMode(ctx).equals("WINTER"))
		{
			mListWebastoModi
					.setSummary(getString(R.string.webasto_options_mode_1_sum));
		}
		else if (MyPreferences.getWebastoMode(ctx).equals("SUMMER"))
		{
			mListWebastoModi
					.setSummary(getString(R.string.webasto_options_mode_2_sum));
		}
		else if (MyPreferences.getWebastoMode(ctx).startsWith("AUTOMODE:"))
		{
			mListWebastoModi.setSummary(getString(R.string.webasto_options_mode_3_suma)
					+ MyPreferences.getWebastoMode(ctx).substring(9)
					+ getString(R.string.webasto_options_mode_3_sumb));
		}
	}

	/**
	 * Adds the prefmenu items; returning true shows the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.prefmenu, menu);
		return true;
	}

	/**
	 * Handles the close item; any other item goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.prefclose:

				// Both widget providers are refreshed with the same id, which is
				// INVALID_APPWIDGET_ID when the screen was not opened from a widget.
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(ctx);
				DienstplanerWidgetProvider4.updateAppWidget(ctx,
						appWidgetManager, mAppWidgetId);
				DienstplanerWidgetProvider5.updateAppWidget(ctx,
						appWidgetManager, mAppWidgetId);
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				// Returns RESULT_OK and the widget id to the caller before closing.
				setResult(RESULT_OK, resultValue);
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
