/*
 * Tests EinheitenA, the view of all Dienststellen. A date picked in its DatePicker fills an
 * EinheitenAdapter list with one row per Dienststelle and that day's duty, and the day radio
 * button switches to an hour grid built by DayViewAdapter. Expected phases come from JDplanLogik.
 * The last test writes two eigen_*.xml plans into the files directory before the activity starts,
 * then reads its private grid field by reflection.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.guielements.VerticalTextView;
import de.zalrevex.dienstplanapp.guielements.adapter.DayViewAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.EinheitenAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.JZeit;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.io.File;
import java.io.FileWriter;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EinheitenATest {

	/**
	 * Collects, depth-first, the text of every TextView under v, each followed by "|". Other leaf
	 * views add nothing, and the loop condition skips children of views that are not groups.
	 */
	private static String texte(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texte(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void listeFuerGewaehltesDatumUndStundenraster() throws Exception {
		EinheitenA a = Robolectric.buildActivity(EinheitenA.class).setup().get();
		ListView list = a.findViewById(R.id.einheitenListe);
		((DatePicker) a.findViewById(R.id.dateeinheiten1)).updateDate(2026, 0, 5);
		// 700 ms of real time pass before the main looper runs, so work started by the picker
		// change can reach the list.
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();

		// Liste: eine Zeile je Dienststelle aus dplaneinheiten, mit dem Dienst am gewählten Tag
		assertTrue(list.getAdapter() instanceof EinheitenAdapter);
		// Two Dienststellen, Standard and Büro, as the grid header below confirms.
		assertEquals(2, list.getAdapter().getCount());
		JDplanLogik logik = new JDplanLogik(a);
		logik.setDienststelle("Büro");
		String zeile = texte((View) list.getAdapter().getItem(1));
		// Row 1 is Büro; its texts must hold the phase for 5 January 2026, followed by " (".
		assertTrue(zeile, zeile.startsWith("Büro|") && zeile.contains(" " + logik.getPhaseOfDate(5, 0, 2026).name + " ("));

		// Stundenraster: Kopfzeile mit senkrechten Namen, dann 24 Stunden
		a.findViewById(R.id.radioEinheitTag).performClick();
		assertTrue(list.getAdapter() instanceof DayViewAdapter);
		// One header row plus 24 hour rows.
		assertEquals(25, list.getAdapter().getCount());
		ViewGroup kopf = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertTrue(kopf.getChildAt(1) instanceof VerticalTextView);
		// Only the name cells add text, so the header's first child holds no TextView.
		assertEquals("Standard|Büro|", texte(kopf));
	}

	@Test
	public void vergangenerTagNachNachtdienstZeigtFrei() throws Exception {
		EinheitenA a = Robolectric.buildActivity(EinheitenA.class).setup().get();
		JDplanLogik logik = new JDplanLogik(a);
		logik.setDienststelle("Standard");
		GregorianCalendar vortag = new GregorianCalendar(2026, 0, 1);
		// Walks from 1 January to the first night (N) day of the Standard plan; the day after that
		// is picked.
		while (!logik.getPhaseOfDate(vortag.get(GregorianCalendar.DAY_OF_MONTH), 0, 2026).name.equals("N")) {
			vortag.add(GregorianCalendar.DATE, 1);
		}
		((DatePicker) a.findViewById(R.id.dateeinheiten1)).updateDate(2026, 0, vortag.get(GregorianCalendar.DAY_OF_MONTH) + 1);
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();
		// das Schlaf- oder Dienst-Symbol nach der Uhrzeit gilt nur für heute
		ImageView symbol = (ImageView) ((ViewGroup) ((ListView) a.findViewById(R.id.einheitenListe)).getAdapter().getItem(0)).getChildAt(0);
		assertEquals(R.drawable.frei, shadowOf(symbol.getDrawable()).getCreatedFromResId());
	}

	/** Stundenraster mit einem Dienst bis 0:00 (Spät) und einem ab 0:30 (Nacht), jeden Tag. */
	@Test
	public void stundenrasterMitDienstenUmMitternacht() throws Exception {
		for (String[] d : new String[][] { { "Spaet", "1600", "0000" }, { "Nacht", "0030", "0800" } }) {
			// Each file holds one phase D with an HHMM begin and end, one Dienststelle named after
			// the file, and D on every weekday. So every day, including the day before, carries
			// the same times.
			try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "eigen_" + d[0] + ".xml"))) {
				w.write("<dplan start=\"2024\"><phasen><itm name=\"D\" beginn=\"" + d[1] + "\" ende=\"" + d[2] + "\"/></phasen><dienststelle><itm name=\"" + d[0]
						+ "\" addr=\"\" start=\"0\"/></dienststelle><plan><woche mo=\"D\" di=\"D\" mi=\"D\" do=\"D\" fr=\"D\" sa=\"D\" so=\"D\"/></plan></dplan>");
			}
		}
		EinheitenA a = Robolectric.buildActivity(EinheitenA.class).setup().get();
		a.findViewById(R.id.radioEinheitTag).performClick();
		assertTrue(((ListView) a.findViewById(R.id.einheitenListe)).getAdapter() instanceof DayViewAdapter);
		String zeiten = "";
		// Row 1 of the private grid. Each JZeit prints its minutes without padding, for example
		// 16:0.
		for (JZeit z : ((JZeit[][]) ReflectionHelpers.getField(a, "grid"))[1])
			zeiten += z.txt + " " + z.hhvon + ":" + z.mmvon + "-" + z.hhbis + ":" + z.mmbis + ", vortags " + z.hhvonbefore + ":" + z.mmvonbefore + "-" + z.hhbisbefore + ":" + z.mmbisbefore + "|";
		assertTrue(zeiten, zeiten.contains("Spaet 16:0-0:0, vortags 16:0-0:0|") && zeiten.contains("Nacht 0:30-8:0, vortags 0:30-8:0|"));
	}
}
