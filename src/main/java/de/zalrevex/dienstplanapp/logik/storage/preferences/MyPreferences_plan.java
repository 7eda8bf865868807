package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.preference.PreferenceActivity;

import de.zalrevex.dienstplanapp.logik.dienstplan.JDienstplan;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Einstellungen zum Dienstplan.
 */
public class MyPreferences_plan extends PreferenceActivity {

	/**
	 * Berechnet den Starttag einer Dienststelle aus dem Tag des Zyklus, der heute ist.
	 *
	 * @param plan			der Dienstplan
	 * @param sstart		die Position im Zyklus, die heute ist (0 .. Länge-1)
	 * @param startYear		das Startjahr des Plans
	 * @return				der Starttag, mit dem heute an Position sstart liegt, oder -1 ohne Zyklus
	 */
	public static int getStartTagBMO(JDienstplan plan, int sstart, int startYear) {
		int len = plan.getDplan().size();
		if (len == 0) {
			return -1;
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		int heute = plan.getTagImZyklus(startYear, 0, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
		return (((sstart - heute) % len) + len) % len;
	}
}
