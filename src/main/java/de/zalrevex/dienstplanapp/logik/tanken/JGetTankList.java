/*
 * Downloads fuel prices from the URL given by a MEHR_TANKEN query, parses the XML reply with DOM
 * and turns each tankstelle element into an ERGEBNIS_TANKEN. The list is then sorted by that
 * class's own ordering. The call blocks the calling thread until the reply is read or a timeout
 * hits.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holt die Spritpreise der Tankstellen im Umkreis (Anfrage MEHR_TANKEN, Antwort XML):
 * &lt;tankstellen&gt;&lt;tankstelle id name strasse plz ort lat lon fuel_id preis aktualisiert(ms)/&gt;...&lt;/tankstellen&gt;
 */
public class JGetTankList {

    private Context ctx;

    public JGetTankList(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * @return die Tankstellen, sortiert (neueste, dann günstigste zuerst), oder null bei jedem Fehler
     */
    public ArrayList<ERGEBNIS_TANKEN> getTankList(MEHR_TANKEN q) {
        // Above Gingerbread the thread policy is set to permit all, so a network call on the main
        // thread does not throw.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        ArrayList<ERGEBNIS_TANKEN> result = new ArrayList<ERGEBNIS_TANKEN>();
        try {
            URLConnection uc = new URL(q.toString()).openConnection();
            // Allows up to 5 s to connect and 10 s per read before an exception ends the query.
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(10000);
            BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bis);
            bis.close();

            NodeList nl = doc.getElementsByTagName("tankstelle");
            for (int n = 0; n < nl.getLength(); n++) {
                Element el = (Element) nl.item(n);
                ERGEBNIS_TANKEN tanke = new ERGEBNIS_TANKEN();

                // A missing attribute reads as an empty string, so parseInt, parseDouble or
                // parseLong then throw and the whole result becomes null, not a shorter list.
                tanke.src_id = Integer.parseInt(el.getAttribute("id"));
                tanke.name = el.getAttribute("name");
                // The address has two lines: the street, then postcode and town.
                tanke.addr = el.getAttribute("strasse") + "\n" + el.getAttribute("plz") + " " + el.getAttribute("ort");
                tanke.lat = el.getAttribute("lat");
                tanke.lon = el.getAttribute("lon");
                tanke.preis = Double.parseDouble(el.getAttribute("preis"));
                tanke.lastupdate = Long.parseLong(el.getAttribute("aktualisiert"));
                tanke.sprit = getSprit(el.getAttribute("fuel_id"));
                result.add(tanke);
            }
            Collections.sort(result);
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "JGetTankList - getTankList " + e.getMessage());
            // Callers must tell null (failure) apart from an empty list (no stations).
            return null;
        }

        return result;
    }

    // fuel_id von mehr-tanken -> ERGEBNIS_TANKEN.ID_SPRIT_*
    private static int getSprit(String fuel_id) {
        if (fuel_id.equals(MEHR_TANKEN.MEHR_TANKEN_LPG))
            return ERGEBNIS_TANKEN.ID_SPRIT_LPG;
        else if (fuel_id.equals(MEHR_TANKEN.MEHR_TANKEN_ERDGAS))
            return ERGEBNIS_TANKEN.ID_SPRIT_ERDGAS;

        // Any other id is taken as the number itself; a non-numeric id throws here and makes
        // getTankList return null.
        return Integer.parseInt(fuel_id); // 1-4 sind gleich
    }
}
