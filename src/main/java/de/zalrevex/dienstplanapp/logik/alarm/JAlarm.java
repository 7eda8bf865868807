/*
 * Schedules app alarms as RTC_WAKEUP broadcasts through AlarmManager and tracks them in a static
 * in-memory list. startAlarm truncates the time to the minute, drops times already past, skips an
 * alarm equal to one already listed and registers the rest. cancelAlarm removes every listed alarm
 * of the same minute and then also cancels a PendingIntent rebuilt by getSender. getSender fixes
 * the receiver and request code, so the same event data yields a matching PendingIntent. The list
 * lasts only as long as the process, and the rebuilt PendingIntent covers alarms not in it.
 */
package de.zalrevex.dienstplanapp.logik.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.alarm.receiver.AlarmReceiver;
import de.zalrevex.dienstplanapp.logik.alarm.receiver.AlarmSnoozeReceiver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JAlarm {

    public static final String ALARM_DIENSTSTELLE = "alarm_dienststelle";
    public static final String ALARM_INFO = "alarm_info";
    public static final String ALARM_ISEVENT = "alarm_isevent";
    public static final String ALARM_TIME = "alarm_time";
    public static final String ALARM_ISSNOOZE = "alarm_snooze";
    public static final int ALARM_ID = 918273645;
    // AlarmEvent, PendingIntent
    public static ArrayList<AlarmListObj> listAllAlarms = new ArrayList<>();

    private static PendingIntent getSender(Context ctx, AlarmEvent event) {
        Intent newIntent;

        // Snooze alarms go to AlarmSnoozeReceiver and all others to AlarmReceiver.
        if (!event.snooze) {
            newIntent = new Intent(ctx, AlarmReceiver.class);
        } else {
            newIntent = new Intent(ctx, AlarmSnoozeReceiver.class);
        }

        newIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // The office name is sent only for duty alarms; the flags and the time travel as strings.
        if (event.isdienstlich)
            newIntent.putExtra(ALARM_DIENSTSTELLE, event.dienststelle);
        newIntent.putExtra(ALARM_INFO, event.info);

        if (event.isEvent)
            newIntent.putExtra(ALARM_ISEVENT, "true");
        else
            newIntent.putExtra(ALARM_ISEVENT, "false");

        newIntent.putExtra(ALARM_TIME, String.valueOf(event.alarmTime));

        if (event.snooze)
            newIntent.putExtra(ALARM_ISSNOOZE, "true");
        else
            newIntent.putExtra(ALARM_ISSNOOZE, "false");

        // The request code is the decimal time string without its first five digits: 1700000040000
        // gives "00040000", which is 40000. PendingIntent matching ignores extras, so this code,
        // the action and the receiver class decide which alarm an intent refers to.
        int id = Integer.parseInt(String.valueOf(event.alarmTime).substring(5));
        newIntent.setAction("DIENSTPLANALARM");
        newIntent.setData(null);

        // With flags 0, an existing matching PendingIntent is returned unchanged, including its
        // extras; otherwise a new one is created.
        return PendingIntent.getBroadcast(ctx, id, newIntent,
                0);
    }

    public static void startAlarm(Context ctx, AlarmEvent event) {

        AlarmManager am = (AlarmManager) ctx.getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);

        AlarmListObj tmp = new AlarmListObj();

        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(event.alarmTime);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // The check uses the truncated time: at 12:00:30, a request for 12:00:45 becomes 12:00:00
        // and is dropped.
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            Log.d(ctx.getString(R.string.app_name), "startAlarm dropped!! aktuell: " +
                    new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(System.currentTimeMillis()) +
                    " angefordert: " + new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(event.alarmTime));
            return;
        }
        // The caller's event is changed to the truncated time, which later matching and
        // cancelAlarm rely on.
        event.alarmTime = cal.getTimeInMillis();
        Log.d(ctx.getString(R.string.app_name), "startAlarm: " +
                new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(event.alarmTime));

        tmp.pIntent = getSender(ctx.getApplicationContext(), event);
        tmp.aEvent = event;

        // The alarm is registered only if no equal alarm is listed; a duplicate is neither stored
        // nor set again.
        if (getIndexInAlarmList(event, true) == -1) {
            listAllAlarms.add(tmp);
            am.set(AlarmManager.RTC_WAKEUP, event.alarmTime, tmp.pIntent);
        }
    }

    /**
     * With pruefe false, a match needs only the same alarmTime. With true, it also needs equal
     * isEvent, snooze, info and isdienstlich, and a null info on either side never matches, so
     * such events are always added anew. dienststelle is never compared, and the first match or -1
     * is returned.
     */
    private static int getIndexInAlarmList(AlarmEvent ev, boolean pruefe) {
        if (listAllAlarms != null) {
            for (int i = 0; i < listAllAlarms.size(); i++) {
                AlarmListObj tmp = listAllAlarms.get(i);
                if (tmp != null) {
                    if (tmp.aEvent != null && ev != null) {
                        // hardcheck
                        if (tmp.aEvent.alarmTime == ev.alarmTime) {
                            if (!pruefe)
                                return i;

                            // softcheck
                            if (tmp.aEvent.info != null && ev.info != null) {
                                if (tmp.aEvent.isEvent == ev.isEvent
                                        && tmp.aEvent.snooze == ev.snooze
                                        && tmp.aEvent.info.equals(ev.info)
                                        && tmp.aEvent.isdienstlich == ev.isdienstlich)
                                    return i;
                            }
                        }
                    }
                }
            }
        } else {
            return -1;
        }

        return -1;
    }

    public static void cancelAlarm(Context ctx, AlarmEvent event) {
        AlarmManager am = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);

        // The time is truncated the same way as in startAlarm, so list entries can match.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(event.alarmTime);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        event.alarmTime = cal.getTimeInMillis();

        int index;
        // Each pass removes the first entry of the same minute, whatever its other fields, until
        // none is left. That final pass also cancels a PendingIntent rebuilt from the event,
        // covering alarms not in the list.
        do {
            index = getIndexInAlarmList(event, false);
            if (index != -1) {
                try {
                    listAllAlarms.get(index).pIntent.cancel();
                    am.cancel(listAllAlarms.get(index).pIntent);
                } catch (Exception e) {
                    Log.e(ctx.getString(R.string.app_name), "JAlarm - cancelAlarm " + e.getMessage());
                }
                // The entry is removed even if cancelling threw, so the loop cannot stop on the
                // same entry.
                listAllAlarms.remove(index);
            } else {
                PendingIntent p = getSender(ctx, event);
                try {
                    p.cancel();
                    am.cancel(p);
                } catch (Exception e) {
                    Log.e(ctx.getString(R.string.app_name), "JAlarm - cancelAlarm " + e.getMessage());
                }
            }
        } while (index != -1);

    }
}
