/*
 * Static helpers around app updates: the installed version, a wall-clock alarm that starts
 * BootService for the next check, the server query for new builds and missing plan files, the
 * update notification, APK download and install, and a private file holding the last news version
 * shown. findUpdate tries the servers in turn by recursion and broadcasts missing files to
 * PlanUpd; its return code tells the caller whether to notify or to run autoinstall. activate and
 * deactivate build equal PendingIntents, so the second can cancel what the first set.
 */
package de.zalrevex.dienstplanapp.logik.update;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.alarm.BootService;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Version der App, Zeitplan und Suche nach Updates (neue App, neue Dienstpläne), Selbstinstallation und
 * die zuletzt gezeigte News.
 */
public class JUpdate {

    /**
     * A fixed notification id lets enableUpdateIcon replace an earlier notice and lets
     * disableUpdateIcon remove it.
     */
    private static final int NOT_ID_UPDATE = 998877622;
    private static final String NEWSFILE = "news.dat";

    public static String getLocalVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            // An empty name still goes into the query string of findUpdate.
            return "";
        }
    }

    public static int getLocalBuildnumber(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (NameNotFoundException e) {
            // With 0 as the local build, any positive build number from the server counts as
            // newer.
            return 0;
        }
    }

    /**
     * Setzt den nächsten Update-Check (BootService) auf die Zeit time (ms, Uhrzeit).
     */
    public static void activate(long time, Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; setting again with an equal
        // PendingIntent replaces the earlier alarm.
        am.set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(ctx));
    }

    public static void deactivate(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getPendingIntent(ctx));
    }

    private static PendingIntent getPendingIntent(Context ctx) {
        // Request code 0 and flags 0 give an equal PendingIntent on every call, which lets
        // deactivate match the alarm.
        return PendingIntent.getService(ctx, 0, new Intent(ctx, BootService.class), 0);
    }

    /**
     * Fragt den Server nach der neuesten App (Attribut build der dienstplanerupdate.xml) und den Dienstplänen
     * des Benutzers. Neue Dienstpläne werden über PlanUpd geladen.
     *
     * @param server    Nummer des Servers (1-3), bei Fehlern wird der nächste gefragt
     * @return          0 nichts Neues, 1 neue Dienstpläne, 2 neue App, 3 beides, 4 neue App sofort installieren
     *                  (nicht bei MARKET_APP), -1 kein Server erreichbar
     */
    public static int findUpdate(Context ctx, int server) {
        String s;

        // Server numbers 1 to 3 pick the host; any other number ends the retry chain with -1.
        if (server == 1)
            s = "http://server1.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (server == 2)
            s = "http://server2.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else if (server == 3)
            s = "http://server3.example:8080//dienstplanerupdate.xml?version=" + Uri.encode(getLocalVersionName(ctx)) + "&email=" + Uri.encode(DienstplanerMain.getAccountmailname(ctx));
        else
            return -1;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        int build;
        ArrayList<String> neu = new ArrayList<String>();
        try {
            URLConnection uc = new URL(s).openConnection();
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(10000);
            BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
            Document doc;
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bis);
            } finally {
                bis.close();
            }

            // A missing or non-numeric build attribute throws and moves the check on to the next
            // server.
            build = Integer.parseInt(doc.getDocumentElement().getAttribute("build").trim());

            // PDFs legt PlanUpd.dlPlan auf den externen Speicher, alles andere in Files
            File dir = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name));
            NodeList nl = doc.getElementsByTagName("file");
            for (int n = 0; n < nl.getLength(); n++) {
                String file = ((Element) nl.item(n)).getAttribute("name").trim();
                // Names ending in .pdf are looked up in the app folder on external storage and
                // others in the private files dir, so "plan.xml" counts as new while
                // getFilesDir()/plan.xml does not exist.
                File f = file.endsWith(".pdf") ? new File(dir, file) : new File(ctx.getFilesDir(), file);

                // Empty names are skipped.
                if (file.length() > 0 && !f.exists())
                    neu.add(file);
            }
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "JUpdate - findUpdate " + e.getMessage());
            // Any network or parse error retries with the next server; after server 3 the call
            // with 4 returns -1.
            return findUpdate(ctx, server + 1);
        }

        if (neu.size() > 0) {
            Intent i = new Intent(ctx, PlanUpd.class);
            // Names are joined with the separator and have no trailing separator.
            i.putExtra("files", TextUtils.join(MyPreferences.SEPARATOR, neu));
            ctx.sendBroadcast(i);
        }

        boolean neueApp = build > getLocalBuildnumber(ctx);
        // A newer build outside the market build returns 4 at once, even if plan files were also
        // new; their broadcast has already been sent.
        if (neueApp && !MyPreferences.MARKET_APP)
            return 4;

        // A new app adds 2 and new files add 1, so both together give 3.
        return (neueApp ? 2 : 0) + (neu.size() > 0 ? 1 : 0);
    }

    public static void enableUpdateIcon(Context ctx) {
        NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, "Update", System.currentTimeMillis());
        // Tapping opens the market page for this package; FLAG_AUTO_CANCEL removes the notice
        // after the tap.
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
        notification.setLatestEventInfo(ctx, ctx.getString(R.string.app_name), "Eine neue Version ist verfügbar",
                PendingIntent.getActivity(ctx, 0, in, 0));
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        nManager.notify(NOT_ID_UPDATE, notification);
    }

    public static void disableUpdateIcon(Context ctx) {
        NotificationManager nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(NOT_ID_UPDATE);
    }

    /**
     * Lädt die App nach &lt;extern&gt;/&lt;app_name&gt;/ und startet die Installation.
     *
     * @param pd    wird am Ende geschlossen, wenn nicht null
     * @param versuch Nummer des Versuchs (bis 3)
     * @return      true, wenn die Installation gestartet wurde
     */
    public static boolean autoinstall(Context ctx, String url, ProgressDialog pd, int versuch) {
        boolean res = false;

        try {
            File dir = new File(Environment.getExternalStorageDirectory(), ctx.getString(R.string.app_name));
            dir.mkdirs();
            // The file name is the part of the URL after the last '/', so ".../dienst.apk" gives
            // "dienst.apk"; without a '/' the whole URL is used.
            File apk = new File(dir, url.substring(url.lastIndexOf('/') + 1));

            URLConnection uc = new URL(url).openConnection();
            uc.setConnectTimeout(5000);
            uc.setReadTimeout(30000);
            BufferedInputStream bis = new BufferedInputStream(uc.getInputStream());
            FileOutputStream fout = new FileOutputStream(apk);
            byte[] data = new byte[1024];
            int count;

            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while ((count = bis.read(data, 0, 1024)) != -1)
                fout.write(data, 0, count);
            fout.flush();
            fout.close();
            bis.close();

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // NEW_TASK is needed because ctx may not be an Activity when the installer is started.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            res = true;
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "JUpdate - autoinstall " + e.getMessage());
            // Each retry starts a fresh download. A retry returns at once, so only the last call
            // in the chain reaches the dismiss below, and pd is dismissed exactly once.
            if (versuch < 3)
                return autoinstall(ctx, url, pd, versuch + 1);
        }

        if (pd != null)
            pd.dismiss();

        // Returns false after the last failed try.
        return res;
    }

    /**
     * @return die Version (ver) der zuletzt gezeigten News, 0 wenn noch keine
     */
    public static long readNewsFile(Context ctx) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(ctx.openFileInput(NEWSFILE)));
            String s = br.readLine();
            br.close();

            // A missing file, an empty file (readLine gives null) or text that is not a number all
            // end in 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static void writeToNewsFile(Context ctx, long ver) {
        try {
            // MODE_PRIVATE overwrites the file, so it holds only the latest version as decimal
            // digits with no newline; readLine reads that back whole.
            FileOutputStream fout = ctx.openFileOutput(NEWSFILE, Context.MODE_PRIVATE);
            fout.write(String.valueOf(ver).getBytes());
            fout.flush();
            fout.close();
        } catch (Exception e) {
            Log.e(ctx.getString(R.string.app_name), "JUpdate - writeToNewsFile " + e.getMessage());
        }
    }
}
