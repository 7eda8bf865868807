/*
 * Checks the monthly records in JUeberstunden: one entry per day, booleans choosing rot or
 * schwarz, and months counted from 0 so month 2 is March. Worked example: rot = 1.0 (replacing
 * 2:30 on the 3rd) + (-1 h - 15 min = -1.25) = -0.25, and schwarz holds only 3:20 on the 31st. The
 * entry on 1 April at 0:30 counts for April only, which leaves three entries in March.
 */
package de.zalrevex.dienstplanapp.logik.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JUeberstundenTest {

	@Test
	public void summenEinesMonats() {
		Context ctx = RuntimeEnvironment.getApplication();
		JUeberstunden db = new JUeberstunden(ctx);
		db.update(true, 2, 30, new GregorianCalendar(2026, 2, 3, 8, 0).getTimeInMillis(), "");
		db.update(true, -1, -15, new GregorianCalendar(2026, 2, 4, 8, 0).getTimeInMillis(), "");
		db.update(false, 3, 20, new GregorianCalendar(2026, 2, 31, 23, 0).getTimeInMillis(), "");
		db.update(false, 5, 0, new GregorianCalendar(2026, 3, 1, 0, 30).getTimeInMillis(), "");
		// ein zweiter Eintrag am selben Tag ersetzt den ersten
		db.update(true, 1, 0, new GregorianCalendar(2026, 2, 3, 20, 0).getTimeInMillis(), "");

		ArrayList<Ueberstunden> maerz = db.getMonat(2, 2026);
		double rot = 0, schwarz = 0;
		for (Ueberstunden u : maerz) {
			rot += u.rot;
			schwarz += u.schwarz;
		}
		assertEquals(3, maerz.size());
		assertEquals(1.0 - 1.25, rot, 1e-9);
		assertEquals(3 + 20 / 60.0, schwarz, 1e-9);
		assertEquals(1, db.getMonat(3, 2026).size());
	}
}
