/*
 * Settings screen for the duty plan that keeps three lists in step: the unit list, the group list
 * derived from the chosen unit's cycle, and a multi-choice dialog of units for the overview.
 * Changing the unit stores it, clears the group and rebuilds the group list in
 * fuelleDienstgruppen, whose values are start days from getStartTagBMO that put today on a chosen
 * week of the cycle. Picking a rhythm opens JCreateDplanA with request code 4; its result goes to
 * DienstplanerMain.onPlanResult and the screen is recreated so every list is read again.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.JCreateDplanA;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienstplan;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Einstellungen zum Dienstplan: Dienststelle, Dienstgruppe (Starttag), Dienststellen der Einheitenübersicht, Anzeige.
 * Eine neue Dienststelle oder Gruppe wird sofort an den Dienstplan gemeldet (REFRESHKALENDER).
 */
public class MyPreferences_plan extends MyPreferences_base {

	/**
	 * Reference to this activity for the anonymous listeners, which need it as Context.
	 */
	private MyPreferences_plan	ctx;
	/**
	 * Kept as a field because the unit listener empties and refills it after onCreate.
	 */
	private ListPreference		mListDienstgruppen;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		//legt die Standard-Dienststelle ab, falls noch keine gewählt ist
		MyPreferences.getDienststelle(this);
		addPreferencesFromResource(R.xml.preferences_plan);

		final ListPreference listDienststellen = (ListPreference) findPreference("dienststellen");
		mListDienstgruppen = (ListPreference) findPreference("dienstgruppen");
		String[] namen = getNamenDienststellen();
		listDienststellen.setEntries(namen);
		listDienststellen.setEntryValues(namen);
		// Filled once here; after that only the unit listener refills it.
		fuelleDienstgruppen();

		listDienststellen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object neu) {
				// onPreferenceChange runs before the framework saves the new value, so the unit is
				// committed by hand and the group cleared here; that way fuelleDienstgruppen and
				// the receivers of the broadcast already see the new unit. Returning true then
				// stores the same value again.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
				editor.putString("dienststellen", neu.toString());
				editor.putString("dienstgruppen", null);
				editor.commit();
				// Clears the checked entry too, since the old start day belongs to the other
				// unit's cycle.
				mListDienstgruppen.setValue(null);
				fuelleDienstgruppen();
				sendBroadcast(new Intent(DienstplanerMain.REFRESHKALENDER));
				return true;
			}
		});
		mListDienstgruppen.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object neu) {
				//der Dienstplan liest erst nach dem Speichern (Broadcast kommt später an)
				sendBroadcast(new Intent(DienstplanerMain.REFRESHKALENDER));
				return true;
			}
		});

		findPreference("rhythmus").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object neu) {
				//neuer Dienstplan aus dem Rhythmus, beginnend heute
				Intent i = new Intent(ctx, JCreateDplanA.class);
				i.putExtra("CHOOSEDPLAN", "NEWDPLAN");
				i.putExtra("DPLANRHYTHMUS", neu.toString());
				i.putExtra("DPLANDTSTART", new SimpleDateFormat("yyyyMMdd").format(new Date()));
				startActivityForResult(i, 4);
				// Returning false keeps the chosen rhythm out of the preferences; it only serves
				// as input for the new plan.
				return false;
			}
		});

		findPreference("dplaneinheiten").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final String[] alle = getNamenDienststellen();
				final boolean[] gewaehlt = new boolean[alle.length];
				String[] aktuell = MyPreferences.getDplanEinheiten(ctx);
				// Marks each known unit whose name appears in the stored list, ignoring case; with
				// no stored list nothing is checked.
				for (int n = 0; n < alle.length; n++) {
					for (int m = 0; aktuell != null && m < aktuell.length; m++) {
						if (aktuell[m].equalsIgnoreCase(alle[n])) {
							gewaehlt[n] = true;
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(preference.getTitle());
				builder.setIcon(R.drawable.icon);
				builder.setMultiChoiceItems(alle, gewaehlt, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Only this array changes while the dialog is open, so Cancel discards the
						// clicks.
						gewaehlt[which] = isChecked;
					}
				});
				builder.setPositiveButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						//leer: keine Einheiten anzeigen (siehe MyPreferences.getDplanEinheiten)
						String res = "";
						for (int n = 0; n < alle.length; n++) {
							if (gewaehlt[n]) {
								// Each chosen name is followed by the separator, so two units give
								// "A" + SEPARATOR + "B" + SEPARATOR.
								res += alle[n] + MyPreferences.SEPARATOR;
							}
						}
						PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("dplaneinheiten", res).commit();
					}
				});
				builder.setNegativeButton(getString(R.string.btn_cancel), null);
				builder.create().show();
				return true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DienstplanerMain.onPlanResult(this, resultCode, data);
		// recreate rebuilds the screen so the unit and group lists are read again after the new
		// plan.
		recreate();
	}

	/**
	 * Names of all units in the order JDplanLogik returns them; used for both entries and values.
	 */
	private String[] getNamenDienststellen() {
		ArrayList<JDienststelle> alle = new JDplanLogik(this).getAllDienststellen(this);
		String[] namen = new String[alle.size()];
		for (int n = 0; n < alle.size(); n++) {
			namen[n] = alle.get(n).getDienststellenName();
		}
		return namen;
	}

	/**
	 * Eine Gruppe je Woche des Zyklus: der Starttag, mit dem heute der Tag dieser Woche mit dem heutigen
	 * Wochentag ist (Position % 7 == 0 ist ein Montag); die Gruppen sind um Wochen verschoben (Starttag / 7).
	 */
	private void fuelleDienstgruppen() {
		JDienststelle dst = MyPreferences.getDienststelle(this);
		JDienstplan plan = dst == null ? null : dst.getPlan();
		// Without a unit or with an empty cycle there are no groups, so the list is disabled
		// instead of keeping old entries.
		if (plan == null || plan.getDplan().size() == 0) {
			mListDienstgruppen.setEnabled(false);
			return;
		}
		ArrayList<Define_Phase> matrix = plan.getDienstplanMatrix();
		// Maps Calendar.DAY_OF_WEEK (Sunday 1 .. Saturday 7) to Monday 0 .. Sunday 6: Monday is
		// (2+5)%7 = 0, Sunday (1+5)%7 = 6.
		int wochentag = (new GregorianCalendar(TimeZone.getDefault()).get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Only whole weeks count: a 23-day matrix gives 3 groups, and the last 2 days are never
		// offered.
		int wochen = matrix.size() / 7;
		String[] namen = new String[wochen];
		String[] werte = new String[wochen];
		for (int w = 0; w < wochen; w++) {
			// Position of today's weekday in week w, for example Wednesday (2) in week 1 gives
			// position 9.
			int pos = w * 7 + wochentag;
			int starttag = getStartTagBMO(plan, pos, plan.getStart());
			// The label numbers the group by the week of its start day, so start day 18 shows as
			// group 3, followed by the shift at that position.
			namen[w] = (starttag / 7 + 1) + ". " + getString(R.string.message_normal_work) + ": " + matrix.get(pos).name;
			werte[w] = String.valueOf(starttag);
		}
		mListDienstgruppen.setEntries(namen);
		mListDienstgruppen.setEntryValues(werte);
		mListDienstgruppen.setEnabled(true);
	}

	/**
	 * Berechnet den Starttag einer Dienststelle aus dem Tag des Zyklus, der heute ist.
	 *
	 * @param plan			der Dienstplan
	 * @param sstart		die Position im Zyklus, die heute ist (0 .. Länge-1)
	 * @param startYear		das Startjahr des Plans
	 * @return				der Starttag, mit dem heute an Position sstart liegt, oder -1 ohne Zyklus
	 */
	public static int getStartTagBMO(JDienstplan plan, int sstart, int startYear) {
		// The cycle length comes from getDplan, not from the matrix used by fuelleDienstgruppen.
		int len = plan.getDplan().size();
		if (len == 0) {
			return -1;
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		// Today's position in the cycle, from the current day, the 0-based Calendar month and the
		// year in the default time zone.
		int heute = plan.getTagImZyklus(startYear, 0, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		// Java's % can be negative, so len is added before the second %: with len 21, sstart 2 and
		// heute 5, -3 % 21 is -3, +21 gives 18, and 18 % 21 stays 18.
		return (((sstart - heute) % len) + len) % len;
	}
}
