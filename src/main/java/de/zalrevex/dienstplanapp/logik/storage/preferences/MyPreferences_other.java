/*
 * Fills the two list preferences of the other-settings screen, rotation and first view, after the
 * XML is loaded. Entries and values are the same localized strings, so the stored value is the
 * translated label itself, for example the text of R.string.tab_termine for the appointments tab.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.os.Bundle;
import android.preference.ListPreference;

import de.zalrevex.dienstplanapp.R;

/**
 * Sonstige Einstellungen: Ausrichtung, erste Ansicht, Standheizung im Menü.
 */
public class MyPreferences_other extends MyPreferences_base {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// findPreference only finds the keys "approtation" and "showfirst" once this resource is
		// added, so it must come before the list setup.
		addPreferencesFromResource(R.xml.preferences_other);

		String[] rotation={
					getString(R.string.rotation_sensor),
					getString(R.string.rotation_landscape),
					getString(R.string.rotation_portrait)};
		ListPreference listRotation=(ListPreference) findPreference("approtation");
		listRotation.setEntries(rotation);
		listRotation.setEntryValues(rotation);

		String[] ansicht={
					getString(R.string.tab_dplan),
					getString(R.string.tab_dplanjahr),
					getString(R.string.tab_termine)};
		ListPreference listShowFirst=(ListPreference) findPreference("showfirst");
		listShowFirst.setEntries(ansicht);
		listShowFirst.setEntryValues(ansicht);
	}
}
