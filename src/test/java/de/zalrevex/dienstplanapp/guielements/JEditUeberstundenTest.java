/*
 * Robolectric tests for the overtime editor that is opened from a day in the calendar. zelle12
 * builds a fresh calendar activity and returns the cell of the 12th. oeffne clicks that cell,
 * builds the widget dialog from the intent it started, picks list item 1, and builds
 * JEditUeberstunden from the next intent. eingeben fills the form and taps save, and the test then
 * reads the stored record straight from JUeberstunden. zelle12 has to run before oeffne, because
 * oeffne reads the started intent from the activity that zelle12 stored in kal.
 */
package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.KalenderStubHilfe;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.MyKalenderItem;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Überstunden eines Tages eintragen, im Kalender sehen, ändern und löschen; geöffnet über den Tag im Kalender. */
@RunWith(RobolectricTestRunner.class)
public class JEditUeberstundenTest {

	/**
	 * Set by each zelle12 call, so oeffne always reads the intent started by the most recently
	 * built calendar.
	 */
	private KalenderA kal;

	/** die Zelle des 12. im Kalender-Tab */
	private MyKalenderItem zelle12() {
		// A new activity on every call, so the grid reflects what is in the database at that
		// moment.
		kal = Robolectric.buildActivity(KalenderA.class).setup().get();
		GridView grid = kal.findViewById(R.id.kalgrid);
		// The scan starts at index 8 and skips every index divisible by 8, so the first row and
		// the first cell of each row are never matched; of the rest, only a cell with alpha
		// exactly 1 and text "12" qualifies.
		for (int n = 8; n < grid.getAdapter().getCount(); n++) {
			MyKalenderItem c = (MyKalenderItem) grid.getAdapter().getItem(n);
			if (n % 8 != 0 && c.getAlpha() == 1f && c.getTextView().getText().toString().equals("12"))
				return c;
		}
		// Callers do not check for this, so a missing cell ends the test with a
		// NullPointerException.
		return null;
	}

	/**
	 * The marker is recognised only by layout: the first child must be a ViewGroup whose second
	 * child is an ImageView.
	 */
	private static boolean mitUeberstunden(MyKalenderItem zelle) {
		return zelle.getChildAt(0) instanceof ViewGroup && ((ViewGroup) zelle.getChildAt(0)).getChildAt(1) instanceof ImageView;
	}

	private JEditUeberstunden oeffne(MyKalenderItem zelle) {
		zelle.performClick();
		WidgetDialogA dlg = Robolectric.buildActivity(WidgetDialogA.class, shadowOf(kal).getNextStartedActivity()).setup().get();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Überstunden
		return Robolectric.buildActivity(JEditUeberstunden.class, shadowOf(dlg).getNextStartedActivity()).setup().get();
	}

	/**
	 * vorzeichen is the spinner index: index 1 shows "-" when reopened and stores a negative
	 * value, while index 0 stores a positive one.
	 */
	private void eingeben(JEditUeberstunden a, int vorzeichen, int hh, int mm, boolean auszahlen, String notiz) {
		((Spinner) a.findViewById(R.id.spn_plus_minus)).setSelection(vorzeichen);
		((NumberPicker) a.findViewById(R.id.editUebstd)).setCurrent(hh);
		((NumberPicker) a.findViewById(R.id.editUebMin)).setCurrent(mm);
		((CheckBox) a.findViewById(R.id.chBoxUebstdAuszahl)).setChecked(auszahlen);
		((EditText) a.findViewById(R.id.ueb_notiz)).setText(notiz);
		shadowOf(a).clickMenuItem(R.id.uebmenusave);
	}

	@Test
	public void eintragenImKalenderSehenAendernLoeschen() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Called before any activity is built, so the calendar activity starts with it in place.
		KalenderStubHilfe.kalender(ctx);
		JUeberstunden db = new JUeberstunden(ctx);
		GregorianCalendar heute = new GregorianCalendar();
		// MONTH is zero-based, which is the form getDate expects.
		int m = heute.get(GregorianCalendar.MONTH), y = heute.get(GregorianCalendar.YEAR);

		MyKalenderItem zelle = zelle12();
		assertFalse(mitUeberstunden(zelle));
		// Sign "-", 2 h 10 min with the box checked ends up in rot as -(2 + 10/60) = -2.1667, and
		// schwarz stays 0.
		eingeben(oeffne(zelle), 1, 2, 10, true, "Einsatz verlängert");
		Ueberstunden u = db.getDate(12, m, y);
		assertEquals(-(2 + 10 / 60.0), u.rot, 1e-9);
		assertEquals(0.0, u.schwarz, 0);
		assertEquals("Einsatz verlängert", u.notiz);

		// der Kalender zeigt den Tag mit Überstunden; wieder geöffnet zeigt der Dialog Betrag und Vorzeichen
		zelle = zelle12();
		// The freshly built grid now carries the image child for the 12th.
		assertTrue(mitUeberstunden(zelle));
		JEditUeberstunden a = oeffne(zelle);
		assertEquals(2, ((NumberPicker) a.findViewById(R.id.editUebstd)).getCurrent());
		assertEquals(10, ((NumberPicker) a.findViewById(R.id.editUebMin)).getCurrent());
		assertEquals("-", ((Spinner) a.findViewById(R.id.spn_plus_minus)).getSelectedItem());
		assertTrue(((CheckBox) a.findViewById(R.id.chBoxUebstdAuszahl)).isChecked());
		// Sign "+", 1 h 45 min with the box unchecked moves the value into schwarz as 1.75 and
		// resets rot to 0.
		eingeben(a, 0, 1, 45, false, "Übergabe");
		u = db.getDate(12, m, y);
		assertEquals(1.75, u.schwarz, 1e-9);
		assertEquals(0.0, u.rot, 0);
		assertEquals("Übergabe", u.notiz);

		// Delete is tapped on an editor opened from a newly built calendar, after which getDate
		// returns null and the cell loses its marker.
		shadowOf(oeffne(zelle12())).clickMenuItem(R.id.uebmenudel);
		assertNull(db.getDate(12, m, y));
		assertFalse(mitUeberstunden(zelle12()));
	}

	@Test
	public void positiveStundenErsetzenNegativenEintrag() {
		JUeberstunden db = new JUeberstunden(RuntimeEnvironment.getApplication());
		// Month 2 is March, so getDate(3, 2, 2026) reads this same day.
		long zeit = new GregorianCalendar(2026, 2, 3, 8, 0).getTimeInMillis();
		// An existing schwarz entry of -1 h on that day.
		db.update(false, -1, 0, zeit, "");
		// The activity is started directly with the "time" and "hours" extras, without the
		// calendar; 1.5 positive hours preselect "+".
		JEditUeberstunden a = Robolectric.buildActivity(JEditUeberstunden.class,
				new Intent().putExtra("time", zeit).putExtra("hours", 1.5)).setup().get();
		assertEquals("+", ((Spinner) a.findViewById(R.id.spn_plus_minus)).getSelectedItem());
		shadowOf(a).clickMenuItem(R.id.uebmenusave);
		// The result is 1.5 and not 0.5, so saving replaces the day's entry instead of adding to
		// it.
		assertEquals(1.5, db.getDate(3, 2, 2026).schwarz, 1e-9);
	}
}
