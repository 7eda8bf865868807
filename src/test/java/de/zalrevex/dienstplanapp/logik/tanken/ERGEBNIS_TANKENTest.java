/*
 * Checks the natural order of ERGEBNIS_TANKEN, which Collections.sort uses, on four hand-built
 * stations that differ in update time, price and name.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/** The order of the station list: newest price first, then cheapest, then by name. */
public class ERGEBNIS_TANKENTest {

    private static ERGEBNIS_TANKEN tanke(String name, double preis, long lastupdate) {
        ERGEBNIS_TANKEN t = new ERGEBNIS_TANKEN();
        t.name = name;
        t.preis = preis;
        t.lastupdate = lastupdate;
        return t;
    }

    @Test
    public void neuesteDannGuenstigsteDannName() {
        ArrayList<ERGEBNIS_TANKEN> l = new ArrayList<ERGEBNIS_TANKEN>();
        l.add(tanke("Alt", 1.50, 1000));
        l.add(tanke("Teuer", 1.80, 2000));
        l.add(tanke("Star", 1.70, 2000));
        l.add(tanke("Aral", 1.70, 2000));
        Collections.sort(l);
        // Alt is cheapest but has the older time 1000, so it comes last. Among the stations at
        // time 2000, Teuer at 1.80 follows the two at 1.70, and only the name puts Aral before
        // Star.
        assertEquals("Aral Star Teuer Alt", l.get(0).name + " " + l.get(1).name + " " + l.get(2).name + " " + l.get(3).name);
    }
}
