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
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EinheitenATest {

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
		Thread.sleep(700);
		ShadowLooper.idleMainLooper();

		// Liste: eine Zeile je Dienststelle aus dplaneinheiten, mit dem Dienst am gewählten Tag
		assertTrue(list.getAdapter() instanceof EinheitenAdapter);
		assertEquals(2, list.getAdapter().getCount());
		JDplanLogik logik = new JDplanLogik(a);
		logik.setDienststelle("Büro");
		String zeile = texte((View) list.getAdapter().getItem(1));
		assertTrue(zeile, zeile.startsWith("Büro|") && zeile.contains(" " + logik.getPhaseOfDate(5, 0, 2026).name + " ("));

		// Stundenraster: Kopfzeile mit senkrechten Namen, dann 24 Stunden
		a.findViewById(R.id.radioEinheitTag).performClick();
		assertTrue(list.getAdapter() instanceof DayViewAdapter);
		assertEquals(25, list.getAdapter().getCount());
		ViewGroup kopf = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertTrue(kopf.getChildAt(1) instanceof VerticalTextView);
		assertEquals("Standard|Büro|", texte(kopf));
	}

	@Test
	public void vergangenerTagNachNachtdienstZeigtFrei() throws Exception {
		EinheitenA a = Robolectric.buildActivity(EinheitenA.class).setup().get();
		JDplanLogik logik = new JDplanLogik(a);
		logik.setDienststelle("Standard");
		GregorianCalendar vortag = new GregorianCalendar(2026, 0, 1);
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
}
