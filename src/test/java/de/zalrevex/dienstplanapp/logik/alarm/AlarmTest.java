/*
 * Robolectric tests for shift, appointment and brain alarms, checked through the shadow
 * AlarmManager's list of scheduled alarms. setUp resets preferences (no autoupdate, 30-minute lead
 * time, no exceptions) and the static JAlarm.listAllAlarms. It also saves the default time zone,
 * which tearDown restores. uhrzeit moves the default time zone so the wall clock shows a chosen
 * time, and heute shifts the plan start so that today has a chosen position. zeit, alarm and
 * ausloesen find an alarm by its exact trigger time and fire it. Tests call uhrzeit first, then
 * heute, then bootService, because each step reads the date or time set by the step before.
 */
package de.zalrevex.dienstplanapp.logik.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.KalenderStubHilfe;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.AlarmA;
import de.zalrevex.dienstplanapp.logik.alarm.receiver.AlarmReceiver;
import de.zalrevex.dienstplanapp.logik.alarm.receiver.AlarmSnoozeReceiver;
import de.zalrevex.dienstplanapp.logik.alarm.receiver.BootReceiver;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_alarm;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Dienst-, Termin- und Brainalarm, Schlummern, Statussymbol und Neustart. Der Standard-Dienstplan
 * (res/raw/standard.xml, 3 Wochen) wird über den Starttag so gelegt, dass heute eine bestimmte Position ist;
 * die Uhrzeit über die Zeitzone.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application ctx;
    private SharedPreferences prefs;
    private TimeZone tz;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // With the 30-minute lead, a 6:00 shift gives an alarm at 5:30.
        prefs.edit().putBoolean("autoupdate", false).putString("alarmvorlauf", "30").putString("dplanalarmausnahmen", "").commit();
        // The list is static and would otherwise carry alarms over between tests.
        JAlarm.listAllAlarms.clear();
        tz = TimeZone.getDefault();
    }

    /** Die Wecksperre wird statisch gehalten; jeder Test braucht eine neue aus seinem PowerManager. */
    private static void neueSperre(Class<?> k) throws Exception {
        // Clears the static field by reflection, so the next acquire creates a lock from the
        // current test's PowerManager.
        Field f = k.getDeclaredField("lockStatic");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(tz);
    }

    /** Zeitzone so, dass es jetzt hh:mm Uhr ist. */
    private void uhrzeit(int hh, int mm) {
        GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Minutes between the target time and UTC now, kept in the range -720 to 719. Example: UTC
        // 20:00 with target 5:27 gives (327 - 1200 + 2160) % 1440 - 720 = 567, so UTC+9:27.
        // Seconds are not changed.
        int diff = (hh * 60 + mm - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 36 * 60) % (24 * 60) - 12 * 60;
        // SimpleTimeZone without rules has no daylight saving, so the offset holds for the whole
        // test.
        TimeZone.setDefault(new SimpleTimeZone(diff * 60000, "Test"));
    }

    /** Starttag so, dass heute die Position pos des Standardplans ist (Woche 2: Frei F F S S N N, Woche 3: Frei Frei F F S S Frei). */
    private void heute(int pos) {
        // The offset written below is relative to p0, so p0 is read with the previous entry
        // removed.
        prefs.edit().remove("dienstgruppen").commit();
        GregorianCalendar c = new GregorianCalendar();
        int p0 = new JDplanLogik(ctx, MyPreferences.getDienststelle(ctx)).getPhaseOfDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)).posInDplan;
        // Example: pos 9 with p0 15 gives (9 - 15 + 21) % 21 = 15; adding 21 keeps the value
        // non-negative when pos < p0, and 21 is the three-week cycle.
        prefs.edit().putString("dienstgruppen", "EIGEN-" + (pos - p0 + 21) % 21).commit();
    }

    /**
     * Local time in the current default zone, shifted by whole days, with seconds and milliseconds
     * zeroed so it can equal a trigger time exactly.
     */
    private static long zeit(int tage, int hh, int mm) {
        GregorianCalendar c = new GregorianCalendar();
        c.add(Calendar.DATE, tage);
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private List<ScheduledAlarm> alarme() {
        return shadowOf((AlarmManager) ctx.getSystemService(ctx.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Matches the trigger time exactly; returns null if no alarm has it.
     */
    private ScheduledAlarm alarm(long zeit) {
        for (ScheduledAlarm a : alarme())
            if (a.triggerAtTime == zeit)
                return a;
        return null;
    }

    private static Intent ziel(ScheduledAlarm a) {
        // The intent stored in the alarm's PendingIntent, which shows its target receiver and
        // extras.
        return shadowOf(a.operation).getSavedIntent();
    }

    /** Löst den Alarm aus und liefert die danach gestartete Activity (oder null). */
    private Intent ausloesen(ScheduledAlarm a) throws Exception {
        // Cleared so an older start is not returned; null then means that firing the alarm started
        // no activity.
        shadowOf(ctx).clearNextStartedActivities();
        a.operation.send();
        ShadowLooper.idleMainLooper();
        return shadowOf(ctx).getNextStartedActivity();
    }

    private void bootService() {
        // Runs one create and startCommand, which schedules the alarms the same way a real start
        // of the service would.
        Robolectric.buildService(BootService.class, new Intent(ctx, BootService.class)).create().startCommand(0, 1);
    }

    @Test
    public void dienstalarmZeigtAlarmAUndStelltDenFolgenden() throws Exception {
        prefs.edit().putBoolean("dienstplanwecker", true).commit();
        uhrzeit(5, 27);
        heute(9); // Mi F 6:00, morgen S 14:00
        bootService();
        // Now 5:27 and F starts at 6:00, so with the 30-minute lead the alarm is at 5:30 today.
        ScheduledAlarm a = alarm(zeit(0, 5, 30));
        assertEquals(AlarmReceiver.class.getName(), ziel(a).getComponent().getClassName());

        Intent start = ausloesen(a);
        assertEquals(AlarmA.class.getName(), start.getComponent().getClassName());
        ActivityController<AlarmA> c = Robolectric.buildActivity(AlarmA.class, start).setup();
        assertEquals("\nDienst: F (Beginn: 6:00 Uhr)", ((TextView) c.get().findViewById(R.id.txtAlarmInfo)).getText().toString());
        assertEquals("Standard", ((TextView) c.get().findViewById(R.id.txtAlarmDienststelle)).getText().toString());
        c.pause().stop().destroy();
        // Firing the alarm set the next one: tomorrow's S at 14:00 gives 13:30.
        assertEquals("\nDienst: S (Beginn: 14:00 Uhr)", ziel(alarm(zeit(1, 13, 30))).getStringExtra(JAlarm.ALARM_INFO));
    }

    @Test
    public void ausnahmeLaesstDenAlarmDesTagesFallen() throws Exception {
        // The exception is the F shift's own text, so today's alarm fires without starting an
        // activity, while tomorrow's is still scheduled.
        prefs.edit().putBoolean("dienstplanwecker", true).putString("dplanalarmausnahmen", ctx.getString(R.string.message_f)).commit();
        uhrzeit(5, 27);
        heute(9);
        bootService();
        assertNull(ausloesen(alarm(zeit(0, 5, 30))));
        assertNotNull(alarm(zeit(1, 13, 30)));
    }

    @Test
    public void terminOhneTitelIstKeineAusnahme() throws Exception {
        prefs.edit().putBoolean("dienstplanwecker", true).putString("dplanalarmausnahmen", "Urlaub").commit();
        uhrzeit(5, 27);
        heute(9);
        // A calendar entry with an empty title today at 10:00 does not match the exception
        // "Urlaub".
        KalenderStubHilfe.termin(ctx, KalenderStubHilfe.kalender(ctx), "", zeit(0, 10, 0));
        bootService();
        assertNotNull(ausloesen(alarm(zeit(0, 5, 30))));
    }

    @Test
    public void naechsterDienstUeberDasZyklusende() throws Exception {
        prefs.edit().putBoolean("dienstplanwecker", true).commit();
        uhrzeit(13, 27);
        heute(19); // Sa S 14:00, So frei, dann Position 0: Mo F 6:00
        bootService();
        // Now 13:27 and position 19 is S at 14:00, so the 13:30 alarm fires.
        ausloesen(alarm(zeit(0, 13, 30)));
        // Positions 20 and then 0 follow, so the next F at 6:00 is two days away, with its alarm
        // at 5:30.
        assertEquals("\nDienst: F (Beginn: 6:00 Uhr)", ziel(alarm(zeit(2, 5, 30))).getStringExtra(JAlarm.ALARM_INFO));
    }

    @Test
    public void dienstbeginnKurzNachMitternacht() throws Exception {
        // A one-week plan with N from 0:30 to 8:00 every day.
        try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), "eigen_nacht.xml"))) {
            w.write("<dplan start=\"2024\"><phasen><itm name=\"N\" beginn=\"0030\" ende=\"0800\"/><itm name=\"Frei\" beginn=\"0000\" ende=\"0000\"/></phasen>"
                    + "<dienststelle><itm name=\"Nacht\" addr=\"\"/></dienststelle><plan><woche mo=\"N\" di=\"N\" mi=\"N\" do=\"N\" fr=\"N\" sa=\"N\" so=\"N\"/></plan></dplan>");
        }
        prefs.edit().putString("dienststellen", "Nacht").putString("dienstgruppen", "EIGEN-0").putBoolean("dienstplanwecker", true).commit();
        uhrzeit(13, 27);
        bootService();
        // Shift start 0:30 tomorrow minus 30 minutes gives the alarm at 0:00 tomorrow.
        ScheduledAlarm a = alarm(zeit(1, 0, 0));
        assertEquals("\nDienst: N (Beginn: 0:30 Uhr)", ziel(a).getStringExtra(JAlarm.ALARM_INFO));
        prefs.edit().putString("alarmvorlauf", "60").commit(); // der Folgealarm liegt dann vor dem gestellten
        assertNotNull(ausloesen(a));
        // With the 60-minute lead, the following alarm is at 0:30 - 60 min = 23:30 today.
        assertEquals("\nDienst: N (Beginn: 0:30 Uhr)", ziel(alarm(zeit(0, 23, 30))).getStringExtra(JAlarm.ALARM_INFO));
    }

    @Test
    public void terminalarmZeigtDenTerminText() throws Exception {
        GregorianCalendar morgen = new GregorianCalendar();
        morgen.add(Calendar.DATE, 1);
        // Tomorrow as yyyyMMdd for the iCalendar date.
        String tag = String.format("%1$tY%1$tm%1$td", morgen);
        File ics = new File(ctx.getFilesDir(), "termin.ics");
        try (FileWriter w = new FileWriter(ics)) {
            // The reminder fires 30 minutes before the 10:00 start, so at 9:30 tomorrow; the alarm
            // text is taken from DESCRIPTION, not from SUMMARY.
            w.write("BEGIN:VCALENDAR\nBEGIN:VEVENT\nSUMMARY:Zahnarzt\nDTSTART:" + tag + "T100000\nDTEND:" + tag + "T110000\n"
                    + "DESCRIPTION:Kontrolle bei Dr. Meier\nBEGIN:VALARM\nTRIGGER:-P0DT0H30M0S\nEND:VALARM\nEND:VEVENT\nEND:VCALENDAR\n");
        }
        // The import schedules the alarm that the next line looks up by its time.
        MyPreferences.runHelperImport(ctx, Uri.fromFile(ics));
        Intent start = ausloesen(alarm(zeit(1, 9, 30)));
        assertEquals("Kontrolle bei Dr. Meier", start.getStringExtra(JAlarm.ALARM_INFO));
        assertEquals("true", start.getStringExtra(JAlarm.ALARM_ISEVENT));
    }

    @Test
    public void schlummernZeigtDenAlarmErneutAusBeendet() throws Exception {
        // Reset before acquireStaticLock, so the wake lock checked later belongs to this test.
        neueSperre(AlarmA.class);
        Intent i = new Intent(ctx, AlarmA.class).putExtra(JAlarm.ALARM_ISEVENT, "true").putExtra(JAlarm.ALARM_INFO, "Zahnarzt");
        AlarmA.acquireStaticLock(ctx);
        ActivityController<AlarmA> c = Robolectric.buildActivity(AlarmA.class, i).setup();
        assertTrue(AlarmA.isInFront());
        c.get().findViewById(R.id.btnSchlummern).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();

        // Computed after the click, so the accepted trigger window reaches from one minute before
        // this value up to it.
        long spaeter = System.currentTimeMillis() + AlarmA.SCHLUMMERZEIT * 60000L;
        ScheduledAlarm a = alarme().get(0);
        assertEquals(1, alarme().size());
        assertEquals(AlarmSnoozeReceiver.class.getName(), ziel(a).getComponent().getClassName());
        assertTrue(a.triggerAtTime <= spaeter && a.triggerAtTime > spaeter - 60000L);

        Intent start = ausloesen(a);
        // The snooze alarm restarts AlarmA with the same text.
        assertEquals("Zahnarzt", start.getStringExtra(JAlarm.ALARM_INFO));
        assertEquals(1, alarme().size()); // kein neuer Dienstalarm
        c = Robolectric.buildActivity(AlarmA.class, start).setup();
        // A new AlarmA holds the latest wake lock again.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        c.get().findViewById(R.id.btnAlarmAus).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        assertFalse(AlarmA.isInFront());
        // Turning the alarm off releases the lock and removes the alarm notification.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf((NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE)).getNotification(JAlarm.ALARM_ID));
    }

    @Test
    public void statussymbolSolangeDerWeckerGestelltIst() throws Exception {
        // Removing the exceptions makes getDplanAusnahmen return "" once the screen is built.
        prefs.edit().remove("dplanalarmausnahmen").putBoolean("notalarmicon", true).commit();
        uhrzeit(12, 0);
        heute(7);
        MyPreferences_alarm screen = Robolectric.buildActivity(MyPreferences_alarm.class).setup().get();
        assertEquals("", MyPreferences.getDplanAusnahmen(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
        CheckBoxPreference wecker = (CheckBoxPreference) screen.findPreference("dienstplanwecker");

        // Checking the box only starts BootService, which the test then runs by hand to schedule
        // the alarms.
        wecker.setChecked(true);
        assertEquals(BootService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
        bootService();
        assertNotNull(shadowOf(nm).getNotification(MyPreferences.NOT_ID_DALARM));
        assertEquals(2, alarme().size()); // Dienst- und Brainalarm

        wecker.setChecked(false);
        // Unchecking removes the status notification at once, leaves one alarm, and starts
        // BootService again.
        assertNull(shadowOf(nm).getNotification(MyPreferences.NOT_ID_DALARM));
        assertEquals(1, alarme().size());
        assertEquals(BootService.class.getName(), shadowOf(ctx).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void nachDemNeustartSindDieAlarmeWiederGestellt() throws Exception {
        // autoupdate is on here, so BootService also schedules an update check.
        prefs.edit().putBoolean("dienstplanwecker", true).putBoolean("autoupdate", true).commit();
        uhrzeit(12, 0);
        heute(7); // Mo frei, Di F 6:00
        // Reset so the lock taken by the receiver is this test's latest wake lock.
        neueSperre(BootService.class);
        // An explicit boot broadcast: the receiver starts BootService and holds the wake lock
        // until the service has run.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(ctx, BootReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(ctx).getNextStartedService();
        assertEquals(BootService.class.getName(), service.getComponent().getClassName());
        PowerManager.WakeLock sperre = ShadowPowerManager.getLatestWakeLock();
        assertTrue(sperre.isHeld());

        // The lock is released only after the service has been created, started and destroyed.
        Robolectric.buildService(BootService.class, service).create().startCommand(0, 1).destroy();
        // Position 7 is a free Monday and Tuesday is F at 6:00, so the alarm is tomorrow at 5:30.
        assertNotNull(alarm(zeit(1, 5, 30)));
        assertFalse(sperre.isHeld());
        // nächste Update-Prüfung nach der Periode (Uhrzeit, nicht Zeit seit dem Start)
        long update = System.currentTimeMillis() + MyPreferences.getUpdatePeriode(ctx) * 60000L;
        ScheduledAlarm u = null;
        // Keeps the last alarm aimed at BootService; if there is none, u stays null and the next
        // assertion fails.
        for (ScheduledAlarm a : alarme())
            if (ziel(a).getComponent().getClassName().equals(BootService.class.getName()))
                u = a;
        assertTrue(u.triggerAtTime <= update && u.triggerAtTime > update - 120000L);
    }

    @Test
    public void brainalarmLaeuftUeberDenselbenWeg() throws Exception {
        // The shift alarm is left off, so this run schedules the yearly brain alarm without it.
        bootService();
        GregorianCalendar sep = new GregorianCalendar();
        sep.set(sep.get(Calendar.YEAR), Calendar.SEPTEMBER, 21, 12, 0, 0);
        sep.set(Calendar.MILLISECOND, 0);
        // Once 21 September 12:00 has passed this year, the alarm is expected in the next year.
        if (sep.getTimeInMillis() < System.currentTimeMillis())
            sep.add(Calendar.YEAR, 1);
        Intent start = ausloesen(alarm(sep.getTimeInMillis()));
        assertEquals(AlarmA.class.getName(), start.getComponent().getClassName());
        assertEquals("Brainalarm", start.getStringExtra(JAlarm.ALARM_INFO));
    }
}
