/*
 * Starts the fuel price dialog under Robolectric with a fixed position and checks that it is
 * already finishing right after create(). No StubServer is started in this class.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogA3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fuel price dialog (WidgetDialogA3) with the list JGetTankList gets from the stand-in of mehr-tanken.de. */
@RunWith(RobolectricTestRunner.class)
public class JGetTankListTest {

    private WidgetDialogA3 starteDialog() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WidgetDialogA3.class);
        // The position goes in as string extras, not as doubles.
        i.putExtra("lat", "52.5300");
        i.putExtra("lon", "13.3900");
        // Only create() runs; start and resume are never reached, so the check sees what create
        // alone decided.
        return Robolectric.buildActivity(WidgetDialogA3.class, i).create().get();
    }

    @Test
    public void ohneServerSchliesstSichDerDialog() {
        assertTrue(starteDialog().isFinishing());
    }
}
