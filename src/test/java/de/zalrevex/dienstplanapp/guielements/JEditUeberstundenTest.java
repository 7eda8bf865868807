package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Überstunden eines Tages eintragen, ändern und löschen, geöffnet aus dem Tagesdialog des Widgets. */
@RunWith(RobolectricTestRunner.class)
public class JEditUeberstundenTest {

	private JEditUeberstunden oeffneTag() {
		Intent tag = new Intent().putExtra("DAY", "12").putExtra("MONTH", "2").putExtra("YEAR", "2026");
		WidgetDialogA dlg = Robolectric.buildActivity(WidgetDialogA.class, tag).setup().get();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Überstunden
		return Robolectric.buildActivity(JEditUeberstunden.class, shadowOf(dlg).getNextStartedActivity()).setup().get();
	}

	private void eingeben(JEditUeberstunden a, int vorzeichen, int hh, int mm, boolean auszahlen, String notiz) {
		((Spinner) a.findViewById(R.id.spn_plus_minus)).setSelection(vorzeichen);
		((NumberPicker) a.findViewById(R.id.editUebstd)).setCurrent(hh);
		((NumberPicker) a.findViewById(R.id.editUebMin)).setCurrent(mm);
		((CheckBox) a.findViewById(R.id.chBoxUebstdAuszahl)).setChecked(auszahlen);
		((EditText) a.findViewById(R.id.ueb_notiz)).setText(notiz);
		shadowOf(a).clickMenuItem(R.id.uebmenusave);
	}

	@Test
	public void eintragenAendernLoeschen() {
		JUeberstunden db = new JUeberstunden(RuntimeEnvironment.getApplication());
		eingeben(oeffneTag(), 1, 2, 10, true, "Einsatz verlängert");
		Ueberstunden u = db.getDate(12, 2, 2026);
		assertEquals(-(2 + 10 / 60.0), u.rot, 1e-9);
		assertEquals(0.0, u.schwarz, 0);
		assertEquals("Einsatz verlängert", u.notiz);

		// wieder geöffnet zeigt der Dialog den negativen Eintrag mit Betrag und Vorzeichen
		JEditUeberstunden a = oeffneTag();
		assertEquals(2, ((NumberPicker) a.findViewById(R.id.editUebstd)).getCurrent());
		assertEquals(10, ((NumberPicker) a.findViewById(R.id.editUebMin)).getCurrent());
		assertEquals("-", ((Spinner) a.findViewById(R.id.spn_plus_minus)).getSelectedItem());
		assertEquals(true, ((CheckBox) a.findViewById(R.id.chBoxUebstdAuszahl)).isChecked());
		eingeben(a, 0, 1, 45, false, "Übergabe");
		u = db.getDate(12, 2, 2026);
		assertEquals(1.75, u.schwarz, 1e-9);
		assertEquals(0.0, u.rot, 0);
		assertEquals("Übergabe", u.notiz);

		shadowOf(oeffneTag()).clickMenuItem(R.id.uebmenudel);
		assertNull(db.getDate(12, 2, 2026));
	}
}
