/*
 * Runs the app's plan update code (PlanUpd, JUpdate, DownloadService, JCreateDplanA, the
 * MyPreferences screen) against StubServer on loopback. Each test checks return values and the
 * side effects that Robolectric records: files in the app's files directory, notifications,
 * broadcast and started intents, toasts and alarms. setUp gives every test its own copy of
 * stubs/data and a server that reads that copy. Tests that change server data (uploads,
 * app.properties, news.txt, new user folders) therefore leave the next test untouched. tearDown
 * stops the server so the ports can be bound again.
 */
package de.zalrevex.dienstplanapp.logik.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import android.preference.CheckBoxPreference;
import android.preference.Preference;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.guielements.JCreateDplanA;
import de.zalrevex.dienstplanapp.logik.alarm.BootService;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.stubs.StubServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Plan server jobs (list, news, download, upload, licence, update check) against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlanServerTest {

    /**
     * For this email StubServer lists plaene/alle plus plaene/<email in lower case>/.
     */
    private static final String MAIL = "max.mustermann@example.de";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application ctx;
    private File data;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(ctx)).addAccount(new Account(MAIL, "com.google"));
        data = tmp.newFolder("data");
        Path src = Paths.get("stubs/data");
        // Files.walk yields each directory before its contents, so Files.copy creates every folder
        // before the files inside it are copied. The root is skipped because tmp already created
        // it, and Files.copy fails on an existing target.
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : s.collect(Collectors.toList())) {
                if (!p.equals(src))
                    Files.copy(p, data.toPath().resolve(src.relativize(p).toString()));
            }
        }
        // Started only after the copy is complete, so the first request sees all the data; start()
        // first stops any earlier server.
        StubServer.start(data);
    }

    @After
    public void tearDown() {
        // stop() waits for the accept threads to end, so the next setUp can bind 8080 and 80
        // again.
        StubServer.stop();
    }

    /**
     * Replaces the whole file with only the build line, so the version attribute of the plan list
     * falls back to an empty string.
     */
    private void setServerBuild(int build) throws Exception {
        Files.write(new File(data, "app.properties").toPath(), ("build=" + build + "\n").getBytes());
    }

    @Test
    public void downloadFirstTimeLaedtNurPlaeneFuerAlleUndSetztDenAllKey() throws Exception {
        // ohne eigenen Schluessel (readKeyFromFile null) verweigert der Server den eigenen Plan dgr3.xml
        assertArrayEquals(new String[] { "wachenord.xml" }, PlanUpd.downloadFirstTime(ctx, "xml"));
        String plan = new String(Files.readAllBytes(new File(ctx.getFilesDir(), "wachenord.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(plan.contains("key=\"" + DienstplanerMain.getKeyForMail("ALL") + "\""));
        assertFalse(new File(ctx.getFilesDir(), "dgr3.xml").exists());
    }

    @Test
    public void findDplansListetPlaeneDerMailUndZeigtNewsNurEinmal() throws Exception {
        // a local plan with a key for nobody that the server no longer lists is removed
        Files.write(new File(ctx.getFilesDir(), "altplan.xml").toPath(), "<dplan key=\"x\"/>".getBytes());
        // The order follows the server's listing: plaene/alle first, sorted by file name
        // (pol66_akt.gui, pol66_akt.pdf, wachenord.xml), then the email's folder (dgr3.xml).
        List<String> list = PlanUpd.findDplans(ctx, 1);
        assertEquals(List.of("pol66_akt.gui", "pol66_akt.pdf", "wachenord.xml", "dgr3.xml"), list);
        // The second call must post no further notification, so the first call has recorded the
        // news as seen; readNewsFile then gives 1.
        PlanUpd.findDplans(ctx, 1);
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(1, JUpdate.readNewsFile(ctx));
        assertFalse(new File(ctx.getFilesDir(), "altplan.xml").exists());
    }

    @Test
    public void mailUndDateinameMitSonderzeichenKommenBeimServerAn() throws Exception {
        shadowOf(AccountManager.get(ctx)).removeAllAccounts();
        shadowOf(AccountManager.get(ctx)).addAccount(new Account("max+dienst@example.de", "com.google"));
        // The server looks in plaene/<email lower-cased>, and this folder name is already lower
        // case. If '+' were sent unencoded, parse() would decode it to a space and point to
        // another folder, and eigen.xml would not be listed.
        new File(data, "plaene/max+dienst@example.de").mkdirs();
        Files.write(new File(data, "plaene/max+dienst@example.de/eigen.xml").toPath(), "<dplan/>".getBytes());
        assertTrue(PlanUpd.findDplans(ctx, 1).contains("eigen.xml"));
        // The space and 'ü' must arrive percent-encoded in UTF-8, because the server decodes the
        // file parameter with URLDecoder in UTF-8 before it looks in plaene/alle.
        Files.copy(new File(data, "plaene/alle/wachenord.xml").toPath(), new File(data, "plaene/alle/wache süd.xml").toPath());
        assertTrue(PlanUpd.dlPlan(ctx, "wache süd.xml", null, 0, 1));
    }

    @Test
    public void verweigerteFormWirdNichtGespeichert() {
        // fehlt.gui exists nowhere, so plan() answers the body "false" with status 200. dlPlan
        // must treat that as a refusal and must not store it as a file.
        assertFalse(PlanUpd.dlPlan(ctx, "fehlt.gui", null, 0, 1));
        assertFalse(new File(ctx.getFilesDir(), "fehlt.gui").exists());
    }

    @Test
    public void downloadDienstWartetNichtAufDemHauptthread() throws Exception {
        ShadowNotificationManager nm = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        // Opens a connection that sends nothing. Each port's accept loop handles one connection at
        // a time, so the server thread blocks reading this request line and the service's request
        // waits behind it.
        try (Socket langsam = new Socket("127.0.0.1", 8080)) { // der Server haengt an dieser Anfrage
            Robolectric.buildService(DownloadService.class, new Intent().putExtra("files", "wachenord.xml")).create().startCommand(0, 1);
            // startCommand has already returned while the server is still blocked, so the download
            // does not run on the calling thread.
            assertEquals(0, nm.size());
        }
        // Closing the socket lets the server finish the empty request and serve the service's
        // request next. The loop then waits up to 100 × 100 ms = 10 s for the notification.
        for (int n = 0; n < 100 && nm.size() == 0; n++)
            Thread.sleep(100);
        assertEquals(1, nm.size());
    }

    @Test
    public void zweiNewsOeffnenJeIhrenText() throws Exception {
        Files.write(new File(data, "news.txt").toPath(), "1;Eins;Text eins\n2;Zwei;Text zwei\n".getBytes(StandardCharsets.UTF_8));
        PlanUpd.findDplans(ctx, 1);
        // Each notification's content intent must carry its own news text in the "Text" extra.
        // Sorting removes any dependence on posting order.
        List<String> texte = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .map(n -> shadowOf(n.contentIntent).getSavedIntent().getStringExtra("Text")).sorted().collect(Collectors.toList());
        assertEquals(List.of("Text eins", "Text zwei"), texte);
    }

    @Test
    public void geteilterPlanWirdHochgeladenUndDanachGelistet() throws Exception {
        // The server names the stored file after the first dienststelle itm. "Wache Süd" is
        // lower-cased, ü becomes ue and the space is dropped, giving wachesued.xml rather than the
        // local name eigen_wachesued.xml.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dplan type=\"Eigener Plan\" version=\"1\" key=\"x\" start=\"2026\"><phasen>"
                + "<itm name=\"F\" beginn=\"0600\" ende=\"1400\"/></phasen><dienststelle><itm name=\"Wache Süd\" addr=\"Weg 1\"/></dienststelle>"
                + "<plan><woche mo=\"F\" di=\"F\" mi=\"F\" do=\"F\" fr=\"F\" sa=\"F\" so=\"F\"/></plan></dplan>";
        Files.write(new File(ctx.getFilesDir(), "eigen_wachesued.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        assertEquals(0, JCreateDplanA.shareFile(ctx, "eigen_wachesued.xml", 1));
        // The upload lands in plaene/alle, which is listed for every email.
        assertTrue(PlanUpd.findDplans(ctx, 1).contains("wachesued.xml"));
    }

    @Test
    public void uploadMitFalscherMd5GibtFehler2() throws Exception {
        // Posts straight to the upload script without the app's code. upload1.example must resolve
        // to loopback. The double slash does no harm because the server strips leading slashes
        // from the path.
        HttpURLConnection uc = (HttpURLConnection) new URL("http://upload1.example:8080//uploaddplan.php?md5=123&email=" + MAIL).openConnection();
        uc.setDoOutput(true);
        try (OutputStream out = uc.getOutputStream()) {
            out.write(("md5=123&email=" + MAIL + "&xmlfile=" + de.zalrevex.dienstplanapp.logik.Base64.encode("<dplan/>".getBytes())).getBytes());
        }
        // The server checks the fields, then the Base64, then the md5, and only after that the
        // XML, so a wrong md5 is reported as 2 even for a plan without a unit. The answer comes
        // with status 200, so getInputStream does not throw.
        assertEquals("false 2", new String(uc.getInputStream().readAllBytes()));
    }

    @Test
    public void lizenzWirdAbgelehnt() {
        // checkfeatures.php always answers "false", which checkFeatures2 must turn into -1.
        assertEquals(-1, DienstplanerMain.checkFeatures2(ctx));
    }

    @Test
    public void updateCheckMeldetNeueAppUndNeuePlaene() throws Exception {
        setServerBuild(JUpdate.getLocalBuildnumber(ctx) + 1);
        assertEquals(3, JUpdate.findUpdate(ctx, 1)); // MARKET_APP: Hinweis statt Selbstinstallation
        // The first broadcast goes to PlanUpd and names every listed plan in server order, joined
        // by MyPreferences.SEPARATOR.
        Intent i = shadowOf(ctx).getBroadcastIntents().get(0);
        assertEquals(PlanUpd.class.getName(), i.getComponent().getClassName());
        assertEquals("pol66_akt.gui" + MyPreferences.SEPARATOR + "pol66_akt.pdf" + MyPreferences.SEPARATOR + "wachenord.xml"
                + MyPreferences.SEPARATOR + "dgr3.xml", i.getStringExtra("files"));

        // Every listed plan now exists locally, with the PDF in the external storage folder
        // Dienstplaner rather than in the files directory. With equal build numbers nothing is
        // left to update, so the result is 0.
        new File(ctx.getFilesDir(), "wachenord.xml").createNewFile();
        new File(ctx.getFilesDir(), "dgr3.xml").createNewFile();
        new File(ctx.getFilesDir(), "pol66_akt.gui").createNewFile();
        File pdf = new File(new File(android.os.Environment.getExternalStorageDirectory(), "Dienstplaner"), "pol66_akt.pdf");
        pdf.getParentFile().mkdirs();
        pdf.createNewFile();
        setServerBuild(JUpdate.getLocalBuildnumber(ctx));
        assertEquals(0, JUpdate.findUpdate(ctx, 1));

        // With the server stopped the connection fails, and findUpdate reports that as -1.
        StubServer.stop();
        assertEquals(-1, JUpdate.findUpdate(ctx, 1));
    }

    @Test
    public void autoinstallLaedtDieAppUndStartetDieInstallation() throws Exception {
        assertTrue(JUpdate.autoinstall(ctx, "http://updates.example:8080//Dienstplaner3.apk", null, 1));
        // The installation is started as an activity whose data must point to a local file holding
        // exactly the bytes served from the data directory.
        Intent i = shadowOf(ctx).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertArrayEquals(Files.readAllBytes(new File(data, "Dienstplaner3.apk").toPath()), Files.readAllBytes(new File(i.getData().getPath()).toPath()));
    }

    private MyPreferences openSettings() {
        // setup() runs the activity through create, start and resume, as when it is shown.
        return Robolectric.buildActivity(MyPreferences.class).setup().get();
    }

    private static String waitForToast() throws InterruptedException {
        // Each round sleeps 100 ms and then runs pending main looper tasks, where a toast posted
        // from another thread gets shown. After 100 rounds, about 10 s, the latest text is
        // returned even if it is still null.
        for (int n = 0; n < 100 && ShadowToast.getTextOfLatestToast() == null; n++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void einstellungenLadenDiePlaeneUndDieEinheitErscheint() throws Exception {
        MyPreferences p = openSettings();
        Preference dl = p.findPreference("dlplan");
        dl.getOnPreferenceClickListener().onPreferenceClick(dl);
        assertEquals(ctx.getString(R.string.toast_ok_dlplans), waitForToast());
        boolean found = false;
        for (JDienststelle d : new JDplanLogik(ctx).getAllDienststellen(ctx)) {
            // |= keeps found true once any unit's file is wachenord.xml.
            found |= d.getFile().equals("wachenord.xml");
        }
        assertTrue(found);
    }

    @Test
    public void manuellerUpdateCheckMeldetNeuePlaene() throws Exception {
        Preference upd = openSettings().findPreference("manualupdate");
        // No plan file exists locally at this point, so the manual check must report new plans.
        upd.getOnPreferenceClickListener().onPreferenceClick(upd);
        assertEquals(ctx.getString(R.string.message_new_plans2), waitForToast());
    }

    @Test
    public void autoupdateStelltDenTimerUndLoeschtIhn() {
        ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        CheckBoxPreference auto = (CheckBoxPreference) openSettings().findPreference("autoupdate");
        // Calls the change listener directly with the new value, as a tick of the checkbox would.
        auto.getOnPreferenceChangeListener().onPreferenceChange(auto, true);
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        // The alarm must lie in the future and must fire BootService through its PendingIntent.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(BootService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        auto.getOnPreferenceChangeListener().onPreferenceChange(auto, false);
        // Switching off must cancel that alarm so that none stays scheduled.
        assertNull(am.peekNextScheduledAlarm());
    }
}
