/*
 * Drives MatrixA under Robolectric and checks its grids against JDplanLogik. It covers the month
 * grid and the year grid of the Standard plan, and a plan file without a start, where the start
 * day is picked in a dialog and then saved. The helper heute builds a fresh JDplanLogik for a
 * given Dienststelle and asks it for today's phase, so it reads whatever plan file is on disk when
 * it is called. Grid cells are read back through text, which handles both the month and the year
 * item types.
 */
package de.zalrevex.dienstplanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.guielements.adapter.JahrAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MyGridItem;
import de.zalrevex.dienstplanapp.guielements.adapter.MyJahrGridItem;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MatrixATest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final GregorianCalendar heute = new GregorianCalendar();

	private Define_Phase heute(String dst) {
		JDplanLogik logik = new JDplanLogik(ctx);
		logik.setDienststelle(dst);
		return logik.getPhaseOfDate(heute.get(Calendar.DAY_OF_MONTH), heute.get(Calendar.MONTH), heute.get(Calendar.YEAR));
	}

	private static String text(GridView grid, int pos) {
		Object itm = grid.getAdapter().getItem(pos);
		// Month grids hold MyGridItem and year grids hold MyJahrGridItem; any other item type
		// fails the cast to MyJahrGridItem.
		return (itm instanceof MyGridItem ? ((MyGridItem) itm).getTextView() : ((MyJahrGridItem) itm).getTextView()).getText().toString();
	}

	@Test
	public void monatZeigtDienststelleNaechstenDienstUndHeute() {
		MatrixA a = Robolectric.buildActivity(MatrixA.class).setup().get();
		assertEquals("Dienststelle: Standard", ((TextView) a.findViewById(R.id.txtdienststelle)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.txtnextphase)).getText().toString().startsWith("Nächster Dienst: "));
		GridView grid = a.findViewById(R.id.gridview);
		// The lookup at 7 + posInDplan below shows that seven cells come before the plan days, so
		// the count of 28 is those seven plus 21 plan days.
		assertEquals(7 + 21, grid.getAdapter().getCount());
		Define_Phase ph = heute("Standard");
		assertEquals(ph.name, text(grid, 7 + ph.posInDplan));
	}

	@Test
	public void jahrWirdImHintergrundAufgebaut() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("showfirst", ctx.getString(R.string.tab_dplanjahr)).commit();
		MatrixA a = Robolectric.buildActivity(MatrixA.class).setup().get();
		GridView grid = a.findViewById(R.id.gridview);
		// The year adapter comes from a background task. The loop polls up to 100 times at 100 ms,
		// about 10 s, and idles the main looper each round so the posted result reaches the grid.
		for (int n = 0; n < 100 && !(grid.getAdapter() instanceof JahrAdapter); n++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(32, grid.getNumColumns());
		assertEquals(416, grid.getAdapter().getCount());
		// 32 columns times 13 rows gives 416 cells, and a day sits at row month + 1, column day;
		// for example, 15 March (MONTH 2) is cell 32 * 3 + 15 = 111.
		assertEquals(heute("Standard").name, text(grid, 32 * (heute.get(Calendar.MONTH) + 1) + heute.get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	public void starttagWirdErfragtUndGespeichert() throws Exception {
		File f = new File(ctx.getFilesDir(), "eigen_testgruppe.xml");
		String frei = " di=\"Frei\" mi=\"Frei\" do=\"Frei\" fr=\"Frei\" sa=\"Frei\" so=\"Frei\"/>";
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("<dplan start=\"2024\"><phasen><itm name=\"T\" beginn=\"0700\" ende=\"1500\"/><itm name=\"Frei\" beginn=\"0000\" ende=\"0000\"/></phasen>"
					+ "<dienststelle><itm name=\"Testgruppe\" addr=\"\"/></dienststelle><plan><woche mo=\"T\"" + frei + "<woche mo=\"Frei\"" + frei + "</plan></dplan>").getBytes("UTF-8"));
		}
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("dienststellen", "Testgruppe").commit();
		MatrixA a = Robolectric.buildActivity(MatrixA.class).setup().get();
		// The plan's Dienststelle entry has no start attribute, and on setup the test expects this
		// toast plus a start-day dialog.
		assertEquals(ctx.getString(R.string.toast_error_dplan1u), ShadowToast.getTextOfLatestToast());

		// heute ist die Zelle mit dem heutigen Wochentag in der zweiten Woche
		int sstart = 7 + (heute.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 counts from Monday as 0; on
		// a Wednesday (4), sstart is 7 + 2 = 9, which is Wednesday of the second plan week.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		GridView auswahl = (GridView) shadowOf(dlg).getView();
		// The dialog grid also has seven cells before the plan days, so position 7 + sstart is the
		// cell for plan day sstart.
		auswahl.performItemClick(null, 7 + sstart, 0);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// in der Plandatei gespeichert, und das Raster zeigt den Plan
		assertEquals(sstart, heute("Testgruppe").posInDplan);
		assertEquals(7 + 14, ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
	}
}
