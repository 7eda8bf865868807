/*
 * Tests for JDplanLogik's position in a two-week cycle, under Europe/Berlin so that the change to
 * summer time on 30 March 2025 falls inside the checked range. plan() writes an XML file into the
 * app's files directory and returns a new JDplanLogik; tests then select a department by name. The
 * tests cover year changes, summer time, wrapping at the cycle end, rejection of a file with a
 * foreign key, and the start day from getStartTagBMO.
 */
package de.zalrevex.dienstplanapp.logik.dienstplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_plan;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JDplanLogikTest {

	private Context ctx;
	private TimeZone tz;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		tz = TimeZone.getDefault();
		// Pinned so that day counts cross a known summer-time change.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(tz);
	}

	/** Plan mit 2 Wochen: nur der erste Montag ist Dienst (F 06:00-14:00) */
	private JDplanLogik plan(String datei, String root, String dst) throws Exception {
		String frei = " di=\"Frei\" mi=\"Frei\" do=\"Frei\" fr=\"Frei\" sa=\"Frei\" so=\"Frei\"/>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dplan " + root + "><phasen><itm name=\"F\" beginn=\"0600\" ende=\"1400\"/>"
				+ "<itm name=\"Frei\" beginn=\"0000\" ende=\"0000\"/></phasen><dienststelle>" + dst + "</dienststelle>"
				+ "<plan><woche mo=\"F\"" + frei + "<woche mo=\"Frei\"" + frei + "</plan></dplan>";
		FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), datei));
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return new JDplanLogik(ctx);
	}

	private static int wochentag(GregorianCalendar c) {
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 maps Monday to 0 and
		// Sunday to 6.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	@Test
	public void phaseUeberJahreswechselUndSommerzeit() throws Exception {
		JDplanLogik logik = plan("eigen_a.xml", "start=\"2024\"", "<itm name=\"A\" addr=\"x\" start=\"7\"/>");
		// The lower-case name still selects item "A".
		assertTrue(logik.setDienststelle("a"));
		assertEquals(7, logik.getPhaseOfDate(1, 0, 2024).posInDplan);
		// 2024 has 366 days, so (7 + 366) % 14 = 9.
		assertEquals(9, logik.getPhaseOfDate(1, 0, 2025).posInDplan);
		// 28.12.2024 bis 5.4.2025, über die Sommerzeit am 30.3.2025: jeden Tag eine Position weiter, Montag = 0
		GregorianCalendar c = new GregorianCalendar(2024, 11, 28);
		int vorher = logik.getPhaseOfDate(27, 11, 2024).posInDplan;
		while (c.before(new GregorianCalendar(2025, 3, 6))) {
			Define_Phase ph = logik.getPhaseOfDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			assertEquals((vorher + 1) % 14, ph.posInDplan);
			// Position modulo 7 must equal the weekday, with Monday as 0, even on the day summer
			// time starts.
			assertEquals(wochentag(c), ph.posInDplan % 7);
			// The phase returned is the same instance as the one held in the plan's matrix.
			assertSame(logik.getActiveDienstplan().getDienstplanMatrix().get(ph.posInDplan), ph);
			vorher = ph.posInDplan;
			c.add(Calendar.DATE, 1);
		}
		// 2025 is not a leap year.
		assertEquals(365, logik.getJahr(2025).size());
	}

	@Test
	public void naechsterDienstUeberDasZyklusende() throws Exception {
		JDplanLogik logik = plan("eigen_b.xml", "start=\"2024\"", "<itm name=\"B\" addr=\"x\" start=\"0\"/>");
		assertTrue(logik.setDienststelle("B"));
		// Sa 13.1.2024 ist Position 12, der nächste Dienst Mo 15.1. wieder Position 0
		Define_Phase next = logik.getNextPhase(new GregorianCalendar(2024, 0, 13, 12, 0).getTimeInMillis());
		assertEquals("F", next.name);
		assertEquals(0, next.posInDplan);
		assertEquals(12, logik.getPhaseOfDate(13, 0, 2024).posInDplan);
	}

	@Test
	public void dateiMitFremdemSchluesselWirdAbgelehnt() throws Exception {
		JDplanLogik logik = plan("fremd.xml", "key=\"FREMD-123\" start=\"2024\"", "<itm name=\"Fremd\" addr=\"x\"/>");
		plan("alle.xml", "key=\"ALL\" start=\"2024\"", "<itm name=\"Alle\" addr=\"x\"/>");
		// A file carrying a foreign key is refused and leaves no current department, while a file
		// with key "ALL" is accepted.
		assertFalse(logik.setDienststelle("Fremd"));
		assertNull(logik.getAktDienststelle());
		assertTrue(logik.setDienststelle("Alle"));
	}

	@Test
	public void startTagBMOPasstZuGetPhaseOfDate() throws Exception {
		JDplanLogik logik = plan("eigen_c.xml", "start=\"2020\" sdate=\"01.03\"", "<itm name=\"C\" addr=\"x\"/>");
		assertTrue(logik.setDienststelle("C"));
		GregorianCalendar heute = new GregorianCalendar();
		// Today's weekday within the second week, positions 7 to 13.
		int sstart = 7 + wochentag(heute);
		JDienstplan dplan = logik.getActiveDienstplan();
		int starttag = MyPreferences_plan.getStartTagBMO(dplan, sstart, dplan.getStart());
		// The computed start day always falls on a Monday of the cycle.
		assertEquals(0, starttag % 7);
		logik.getAktDienststelle().setStartTagForEIGEN(starttag);
		// After setting that start day, today lands on exactly the requested position.
		assertEquals(sstart, logik.getPhaseOfDate(heute.get(Calendar.DAY_OF_MONTH), heute.get(Calendar.MONTH), heute.get(Calendar.YEAR)).posInDplan);
		// Schichtsprung: ab jedem 1.3. läuft der Zyklus wie ab dem 1.3.2020 (gleiche Woche)
		int p2020 = logik.getPhaseOfDate(1, 2, 2020).posInDplan - wochentag(new GregorianCalendar(2020, 2, 1));
		// Subtracting the weekday removes the day-of-week shift, leaving only the week offset that
		// the two years must share.
		int p2023 = logik.getPhaseOfDate(1, 2, 2023).posInDplan - wochentag(new GregorianCalendar(2023, 2, 1));
		assertEquals(p2020, p2023);
	}
}
