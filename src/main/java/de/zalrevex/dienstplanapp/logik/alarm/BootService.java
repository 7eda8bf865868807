/*
 * Re-registers the app's alarms when the service is started. doWork restores the stored timer,
 * schedules the alarm for the next duty shift and sets a yearly alarm. It also turns calendar
 * reminders into alarms when a specific calendar package is installed, and plans the next update
 * check. onStart runs doWork synchronously and then stops the service. A single static,
 * reference-counted wake lock is taken through acquireStaticLock and released once in onDestroy if
 * still held, and JAlarm.startAlarm drops past alarms and skips duplicates.
 */
package de.zalrevex.dienstplanapp.logik.alarm;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.PowerManager;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider5;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.TermineAdapter;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_alarm;
import de.zalrevex.dienstplanapp.logik.update.JUpdate;
import de.zalrevex.dienstplanapp.logik.webasto.WebastoAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Diese Klasse ist für die erneute Aktivierung aller eingetragenen Alarme
 * zuständig.
 *
 */
public class BootService extends Service {

    public static final String LOCK_NAME_STATIC = "de.zalrevex.dienstplanapp.alarm.BootService.Static";
    /**
     * Created lazily by getLock and shared by all instances; because it is static, a lock acquired
     * by a caller before the service starts is the same one onDestroy releases.
     */
    private static PowerManager.WakeLock lockStatic = null;
    private Context ctx;

    /**
     * Erzeugt einen WakeUP-Alarm
     */
    public static void setBrainAlarm(Context ctx) {
        setBrainAlarm(ctx, false);
    }

    /**
     * Erzeugt einen WakeUP-Alarm
     *
     * @param doit überschreibt den Schalter, ob die Werbung aktiviert ist.
     */
    public static void setBrainAlarm(Context ctx, boolean doit) {
        // Runs only when checkWerbung returns false, unless doit forces it.
        if (!DienstplanerMain.checkWerbung(ctx) || doit) {

            AlarmEvent av = new AlarmEvent();
            JDienststelle dst = MyPreferences.getDienststelle(ctx);

            if (dst != null) {
                av.dienststelle = dst.getDienststellenName();
            } else
                av.dienststelle = JDienststelle.getStdDienststelle(ctx);
            av.isdienstlich = false;
            av.isEvent = true;
            av.snooze = false;
            av.info = "Brainalarm";

            // Targets 21 September at 12:00:00.000 of the current year; if that moment has passed,
            // it moves to the next year, so on 1 October the alarm goes to 21 September of the
            // following year.
            GregorianCalendar calBrain = new GregorianCalendar(
                    TimeZone.getDefault());
            long aktTime = System.currentTimeMillis();
            calBrain.setTimeInMillis(aktTime);

            calBrain.set(Calendar.MONTH, Calendar.SEPTEMBER);
            calBrain.set(Calendar.DAY_OF_MONTH, 21);
            calBrain.set(Calendar.HOUR_OF_DAY, 12);
            calBrain.set(Calendar.MINUTE, 0);
            calBrain.set(Calendar.SECOND, 0);
            calBrain.set(Calendar.MILLISECOND, 0);

            if (calBrain.getTimeInMillis() < System.currentTimeMillis())
                calBrain.add(Calendar.YEAR, 1);
            av.alarmTime = calBrain.getTimeInMillis();

            JAlarm.startAlarm(ctx, av);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // getLock creates the lock if needed. Because the lock is reference-counted, this removes
        // one acquire, and isHeld prevents a release with no matching acquire, which would throw.
        if (getLock(ctx).isHeld()) {
            getLock(ctx).release();
        }
    }

    protected void doWork(Intent intent) {

        // -1 marks that no timer is stored. The timer is cleared only when its start plus the
        // configured minutes already lies in the past; otherwise, whether still pending or
        // running, it is re-armed and the widget with id 0 is redrawn.
        if (MyPreferences.getWebastoTimer(ctx) != -1L) {
            long minsmilli = MyPreferences.getWebastoMins(ctx) * 1000 * 60;
            if ((MyPreferences.getWebastoTimer(ctx) <= System
                    .currentTimeMillis())
                    && ((MyPreferences.getWebastoTimer(ctx) + minsmilli) <= System
                    .currentTimeMillis()))
                MyPreferences.setWebastoTimer(ctx, -1L);
            else {
                WebastoAlarm.startAlarm(ctx, MyPreferences
                        .getWebastoTimer(ctx));
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(ctx);

                int appWidgetId = 0;
                DienstplanerWidgetProvider5.updateAppWidget(ctx,
                        appWidgetManager, appWidgetId);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
            }
        }

        // caAkt starts at now and is moved forward to the start of the next duty below.
        GregorianCalendar caAkt = new GregorianCalendar(TimeZone.getDefault());
        caAkt.setTimeInMillis(System.currentTimeMillis());

        if (MyPreferences.getDienstplanwecker(ctx)) {
            // Dienstalarm aktivieren
            AlarmEvent av = new AlarmEvent();
            JDienststelle dst = MyPreferences.getDienststelle(ctx);

            if (dst != null)
                av.dienststelle = dst.getDienststellenName();
            else
                av.dienststelle = JDienststelle.getStdDienststelle(ctx);

            av.isdienstlich = true;
            av.isEvent = false;
            av.snooze = false;
            av.info = "";
            av.alarmTime = 0;

            // A null result from getNextPhase means no upcoming duty, and then no duty alarm is
            // set.
            JDplanLogik logik = new JDplanLogik(ctx, dst);
            Define_Phase next = logik.getNextPhase();

            if (next != null) {
                // dienst gefunden
                // Tage bis zum nächsten Dienst bestimmen; liegt dessen Position
                // vor der aktuellen, wird über das Ende des Dienstplans gezählt.
                int posnext = next.posInDplan;
                int posakt = logik.getPhaseOfDate(
                        caAkt.get(Calendar.DAY_OF_MONTH),
                        caAkt.get(Calendar.MONTH), caAkt.get(Calendar.YEAR)).posInDplan;

                // Positions repeat over the plan length: with length 14, current position 12 and
                // next position 2, the duty is 14 - 12 + 2 = 4 days ahead.
                int diffdays;
                if (posnext < posakt) {
                    diffdays = (logik.getDienstplanLaenge() - posakt + posnext);
                } else {
                    diffdays = (posnext - posakt);
                }

                // Only the date moves here; the time of day is overwritten next.
                caAkt.add(Calendar.DAY_OF_YEAR, diffdays);
                // HHMM, auf drei Stellen aufgefüllt: 30 (0:30 Uhr) wird "030"
                String strBeginTime = String.format("%03d", next.begin);

                // Three digits mean a one-digit hour: 848 gives 8:48, while 1530 takes the else
                // branch and gives 15:30.
                if (strBeginTime.length() == 3) {
                    // Beispiel: 848
                    caAkt.set(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(strBeginTime.substring(0, 1)));
                    caAkt.set(Calendar.MINUTE,
                            Integer.parseInt(strBeginTime.substring(1)));
                } else {
                    caAkt.set(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(strBeginTime.substring(0, 2)));
                    caAkt.set(Calendar.MINUTE,
                            Integer.parseInt(strBeginTime.substring(2)));
                }

                // Vorlauf beachten
                int minutes = MyPreferences.getAlarmvorlauf(ctx);
                // With begin 6:00 and a lead of 45 minutes the alarm falls at 5:15. Seconds still
                // come from now; JAlarm.startAlarm truncates them and drops a result already past.
                caAkt.add(Calendar.MINUTE, -minutes);

                av.alarmTime = caAkt.getTimeInMillis();

                // Same split as above, formatted for display: "848" becomes "8:48".
                String bgTime = strBeginTime;
                if (bgTime.length() == 3)
                    bgTime = bgTime.substring(0, 1) + ":" + bgTime.substring(1);
                else
                    bgTime = bgTime.substring(0, 2) + ":" + bgTime.substring(2);

                av.info = "\n" + ctx.getString(R.string.message_dienst) + ": "
                        + next.name;
                av.info += " (" + ctx.getString(R.string.message_begin) + ": "
                        + bgTime + " " + ctx.getString(R.string.message_clock) + ")";

                // The notification icon is switched on while a duty alarm is set and off when the
                // duty alarm is disabled.
                if (MyPreferences.getNotificationIconEnabled(ctx)) {
                    MyPreferences_alarm.updateNotificationIcon(ctx, true);

                }

                JAlarm.startAlarm(ctx, av);
            }

        } else {
            if (MyPreferences.getNotificationIconEnabled(ctx))
                MyPreferences_alarm.updateNotificationIcon(ctx, false);
        }

        // Runs on every start; without doit, it sets the yearly alarm only when checkWerbung is
        // false.
        setBrainAlarm(ctx);

        // Kalender-Erinnerungen nur bei installiertem HTC-Kalender setzen
        List<PackageInfo> packages = getPackageManager().getInstalledPackages(
                PackageManager.GET_PROVIDERS);

        // A null package list counts as not found, so no calendar alarms are set.
        boolean found = false;
        if (packages != null) {
            for (int n = 0; n < packages.size(); n++) {
                if (packages.get(n).packageName
                        .equals("com.htc.calendar")) {
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            ArrayList<Events> events = JCalendar.readEvents(ctx,
                    MyPreferences.getCalenderID(ctx), true);
            if (events == null)
                events = new ArrayList<Events>(); // keine Termine: die Update-Prüfung unten läuft trotzdem

            for (int m = 0; m < events.size(); m++) {
                Events event = events.get(m);

                // Only events whose hasAlarm equals 1 produce alarms.
                if (event.hasAlarm == 1) {
                    // alarm für diesen Event erzeugen
                    ArrayList<Reminders> reminders = JCalendar.readReminders(ctx,
                            event._id);
                    if (reminders != null && reminders.size() > 0) {
                        // minus minuten von den dtstart!
                        GregorianCalendar cal = new GregorianCalendar(
                                TimeZone.getDefault());
                        // cal is reused: each reminder resets it to dtstart before subtracting its
                        // minutes, so a 10:00 start with a 30-minute reminder alarms at 9:30.
                        for (int n = 0; n < reminders.size(); n++) {

                            cal.setTimeInMillis(event.dtstart);
                            int minute = reminders.get(n).minutes;
                            cal.add(Calendar.MINUTE, -minute);

                            // Reminders already past are skipped here instead of being passed to
                            // startAlarm.
                            if (System.currentTimeMillis() < cal.getTimeInMillis()) {
                                AlarmEvent ae = new AlarmEvent();

                                ae.alarmTime = cal.getTimeInMillis();
                                JDienststelle evDst = MyPreferences.getDienststelle(ctx);
                                ae.dienststelle = evDst != null ? evDst.getDienststellenName()
                                        : JDienststelle.getStdDienststelle(ctx);
                                ae.isdienstlich = TermineAdapter.isDienstlich(
                                        event.title, ctx);
                                ae.isEvent = true;
                                ae.snooze = false;
                                ae.info = event.description;

                                JAlarm.startAlarm(ctx, ae);
                            }
                        }
                    } else {
                        // Without reminder rows, one alarm is set at the event start if that start
                        // is still in the future.
                        GregorianCalendar cal = new GregorianCalendar(
                                TimeZone.getDefault());
                        cal.setTimeInMillis(event.dtstart);
                        if (System.currentTimeMillis() < cal.getTimeInMillis()) {
                            // Alarm zum Beginn des Termins
                            AlarmEvent ae = new AlarmEvent();

                            ae.alarmTime = cal.getTimeInMillis();
                            JDienststelle evDst = MyPreferences.getDienststelle(ctx);
                            ae.dienststelle = evDst != null ? evDst.getDienststellenName()
                                    : JDienststelle.getStdDienststelle(ctx);
                            ae.isdienstlich = TermineAdapter.isDienstlich(
                                    event.title, ctx);
                            ae.isEvent = true;
                            ae.snooze = false;
                            ae.info = event.description;

                            JAlarm.startAlarm(ctx, ae);
                        }
                    }
                }
            }
        }

        if (MyPreferences.getAutoUpdate(this)) {
            int upd = JUpdate.findUpdate(ctx, 1);
            // Codes 2 and 3 show the update icon and all others hide it; code 4 additionally
            // starts the install below.
            if ((upd == 2) || (upd == 3))
                JUpdate.enableUpdateIcon(ctx);
            else
                JUpdate.disableUpdateIcon(ctx);

            // The next check is now, truncated to the whole minute, plus the period in minutes;
            // 60L keeps the product long. At 10:17:42 with a period of 60 it gives 11:17:00.
            long time = System.currentTimeMillis();
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());

            cal.setTimeInMillis(time);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            time = cal.getTimeInMillis();
            time += MyPreferences.getUpdatePeriode(this) * 60L * 1000L;

            JUpdate.activate(time, this);

            if (upd == 4)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        JUpdate.autoinstall(ctx.getApplicationContext(),
                                "http://updates.example:8080//Dienstplaner3.apk",
                                null, 1);
                    }
                }).start();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);

        // doWork runs on the service's main thread; stopSelf follows at once and in turn leads to
        // onDestroy releasing the wake lock.
        doWork(intent);
        stopSelf();
    }

    /**
     * Each call adds one acquire to the reference count, and onDestroy releases one.
     */
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    /**
     * Synchronized so that concurrent first calls create only one lock; FULL_WAKE_LOCK with
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }
}
