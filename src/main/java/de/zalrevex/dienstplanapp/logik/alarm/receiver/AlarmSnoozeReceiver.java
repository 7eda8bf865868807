/*
 * Re-raises a snoozed alarm when its broadcast arrives. The alarm type, info text and optional
 * service location are copied from the extras into an intent for AlarmA, which is started directly
 * and also offered through a notification. Any exception is only logged.
 */
package de.zalrevex.dienstplanapp.logik.alarm.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.AlarmA;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;

/**
 * Zeigt einen geschlummerten Alarm erneut an. Anders als AlarmReceiver wird kein
 * folgender Dienstalarm gesetzt und keine Ausnahme geprüft.
 */
public class AlarmSnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String isevent = bundle.getString(JAlarm.ALARM_ISEVENT);
            String info = bundle.getString(JAlarm.ALARM_INFO);
            String dienststelle = bundle.getString(JAlarm.ALARM_DIENSTSTELLE);

            // When the alarm screen is already in front, nothing is started or posted, so no
            // second alarm activity or notification appears.
            if (AlarmA.isInFront() == false) {
                Intent alarmActivity = new Intent(context, AlarmA.class);
                alarmActivity.putExtra(JAlarm.ALARM_ISEVENT, isevent);
                alarmActivity.putExtra(JAlarm.ALARM_INFO, info);
                if (dienststelle != null && dienststelle.length() > 0) {
                    alarmActivity.putExtra(JAlarm.ALARM_DIENSTSTELLE, dienststelle);
                }
                // Starting an activity from a broadcast receiver, which has no task of its own,
                // requires a new task.
                alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                AlarmA.acquireStaticLock(context);

                NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.icon, "Alarm", System.currentTimeMillis());
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the notification
                // carries this alarm's extras.
                notification.setLatestEventInfo(context, "Alarm", info,
                        PendingIntent.getActivity(context, 0, alarmActivity, PendingIntent.FLAG_CANCEL_CURRENT));

                context.startActivity(alarmActivity);
                // Posting under JAlarm.ALARM_ID replaces an earlier alarm notification instead of
                // adding another.
                nManager.notify(JAlarm.ALARM_ID, notification);
            }
        } catch (Exception e) {
            Log.e(context.getString(R.string.app_name), "AlarmSnoozeReceiver - onReceive " + e.getMessage());
        }
    }
}
