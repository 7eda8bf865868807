package de.zalrevex.dienstplanapp.logik.tanken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListAdapter;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogA3;
import de.zalrevex.stubs.StubServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The fuel price dialog (WidgetDialogA3) with the list JGetTankList gets from the stand-in of mehr-tanken.de. */
@RunWith(RobolectricTestRunner.class)
public class JGetTankListTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private WidgetDialogA3 starteDialog() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WidgetDialogA3.class);
        i.putExtra("lat", "52.5300");
        i.putExtra("lon", "13.3900");
        return Robolectric.buildActivity(WidgetDialogA3.class, i).create().get();
    }

    @Test
    public void dialogZeigtTankstellenImUmkreisNeuesteUndGuenstigsteZuerst() throws Exception {
        StubServer.start(new File("stubs/data"));
        starteDialog();
        // Super E10 im Umkreis 5 km (Voreinstellungen): TOTAL (5,7 km) und Potsdam fallen weg
        ListAdapter items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertTrue(items.getItem(0).toString().startsWith("1.729€\t\tShell\nTorstraße 100\n10119 Berlin\n"));
        assertTrue(items.getItem(1).toString().contains("Aral"));
        assertTrue(items.getItem(2).toString().startsWith("1.699€\t\tJET")); // billiger, aber aelter
    }

    @Test
    public void ohneServerSchliesstSichDerDialog() {
        assertTrue(starteDialog().isFinishing());
    }
}
