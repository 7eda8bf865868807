/*
 * Robolectric tests for the alcohol calculator JPromilleA, a preference screen with a list of
 * drinks, a weight field and a calculate menu item. open() long-clicks the first cell of MatrixA,
 * checks that the started intent targets JPromilleA, and builds that activity. addDrink invokes
 * the new-drink preference's click listener, fills the three fields of the latest dialog and
 * confirms it. The tests cover list entries, removing a drink, weight input, the result message,
 * and the toast shown when input is missing.
 */
package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;

import de.zalrevex.dienstplanapp.MatrixA;
import de.zalrevex.dienstplanapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JPromilleATest {

    private JPromilleA open() {
        MatrixA matrix = Robolectric.buildActivity(MatrixA.class).setup().get();
        GridView grid = (GridView) matrix.findViewById(R.id.gridview);
        // The listener is called directly with position 0 and a null view.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        Intent i = shadowOf(matrix).getNextStartedActivity();
        assertEquals(JPromilleA.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(JPromilleA.class, i).setup().get();
    }

    private void addDrink(JPromilleA a, String ml, String proz, String anz) {
        // The click listener is invoked directly, which opens the entry dialog that
        // getLatestAlertDialog returns next.
        a.findPreference("promille_new_drink").getOnPreferenceClickListener().onPreferenceClick(a.findPreference("promille_new_drink"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.promille_editVol)).setText(ml);
        ((EditText) d.findViewById(R.id.promille_editVolProz)).setText(proz);
        ((EditText) d.findViewById(R.id.promille_editAnz)).setText(anz);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so the list and the toasts are updated before any
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drinksListedDeletedAndCalculated() {
        JPromilleA a = open();
        ListPreference drinks = (ListPreference) a.findPreference("promille_drinks");
        addDrink(a, "500", "5", "2");
        // The count is left empty; the resulting entry reads "1 x 40 ml (40.0 %)", so an empty
        // count is stored as 1.
        addDrink(a, "40", "40", "");
        // Entries have the form "count x volume ml (percent %)", with the percent shown to one
        // decimal.
        assertEquals("2 x 500 ml (5.0 %)", drinks.getEntries()[0].toString());
        assertEquals(2, drinks.getEntries().length);
        // Passing an entry's text as the new value removes that drink, which leaves only 2 x 500
        // ml.
        drinks.getOnPreferenceChangeListener().onPreferenceChange(drinks, "1 x 40 ml (40.0 %)");
        assertEquals(1, drinks.getEntries().length);

        EditText weight = ((EditTextPreference) a.findPreference("promille_weight")).getEditText();
        // Typing 7, 2, period and 5 yields "725", so the period key adds nothing to the field.
        for (int key : new int[] {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5})
            weight.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals("725", weight.getText().toString());
        ((EditTextPreference) a.findPreference("promille_weight")).setText("75");
        shadowOf(a).clickMenuItem(R.id.promille_calc);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The remaining 2 x 500 ml at 5 % is 50 ml of pure alcohol, which the message reports as
        // 40.
        assertTrue(msg, msg.startsWith("aufgenommene Alkoholmenge: 40g/l"));
        assertTrue(msg, msg.contains("nach Watson: ~") && msg.contains("nach Witmark: ~") && msg.contains("0,0% um ca.: "));
        // Watson ~0.06 at the default drinking end 22:00, so sober 0.06 / 0.14 h (25.7 min) later.
        assertTrue(msg, msg.endsWith(" - 22:25 Uhr"));
    }

    @Test
    public void emptyVolumeRefusedAndNoDrinksNoResult() {
        JPromilleA a = open();
        // An empty volume is refused with a toast, and the drinks list stays disabled because
        // nothing was added.
        addDrink(a, "", "5", "1");
        assertEquals("Bitte geben sie alle Daten an!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findPreference("promille_drinks").isEnabled());
        // Cleared so that the next assertion sees only the toast raised by the calculation.
        ShadowToast.reset();
        // Calculating with no drinks shows the same missing-data toast instead of a result dialog.
        shadowOf(a).clickMenuItem(R.id.promille_calc);
        assertEquals("Bitte geben sie alle Daten an!", ShadowToast.getTextOfLatestToast());
    }
}
