/*
 * Handles a fired alarm broadcast and decides whether to alert the user, based on the intent
 * extras keyed by JAlarm.ALARM_ISEVENT, ALARM_INFO and ALARM_DIENSTSTELLE. A duty-roster alarm
 * (isevent "false") for a Dienststelle other than the one stored in MyPreferences is ignored. When
 * the roster alarm preference is on, the receiver first computes the next shift alarm and hands it
 * to JAlarm.startAlarm. It then drops the current alarm if today's calendar events or today's
 * phase match the stored exception text. Otherwise, unless AlarmA is already in front, it posts a
 * notification and may start AlarmA, depending on the isevent value and the disable-alarm
 * preference.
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
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences_alarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AlarmReceiver extends BroadcastReceiver {


    /**
     * Runs for each alarm broadcast. Any exception is caught and logged, including the one raised
     * when the intent has no extras bundle, so a failure ends the call without showing an alarm.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String isevent = bundle.getString(JAlarm.ALARM_ISEVENT);
            String info = bundle.getString(JAlarm.ALARM_INFO);
            String dienststelle = bundle.getString(JAlarm.ALARM_DIENSTSTELLE);

            // gcAkt starts as the current time in the default time zone. It is first moved to the
            // next shift's alarm instant and later reset to now for the calendar lookup.
            GregorianCalendar gcAkt = new GregorianCalendar(TimeZone.getDefault());
            gcAkt.setTimeInMillis(System.currentTimeMillis());

            //Wenn nicht Dienstplan oder aber der Dienstplanalarm und die Dienststellen übereinstimmten, dann den Alarm auslösen
            if ((bundle.getString(JAlarm.ALARM_ISEVENT) != null && bundle.getString(JAlarm.ALARM_DIENSTSTELLE) != null) && (bundle.getString(JAlarm.ALARM_ISEVENT).equals("false") && !MyPreferences.getDienststelle(context).getDienststellenName().equals(bundle.getString(JAlarm.ALARM_DIENSTSTELLE)))) {
                //nicht ausführen, da falsche Dienststelle
            } else {
                //ist ein Dienstplanereignis und der Dienstplanwecker ist eingeschaltet
                if ("false".equals(isevent) && MyPreferences.getDienstplanwecker(context)) {
                    // Describes the next roster alarm; alarmTime and info are placeholders here
                    // and are filled in once the next shift is known.
                    AlarmEvent aEvent = new AlarmEvent();
                    aEvent.dienststelle = dienststelle;
                    aEvent.isdienstlich = true;
                    aEvent.isEvent = false;
                    aEvent.snooze = false;
                    aEvent.info = "";
                    aEvent.alarmTime = 0;


                    // Binds the roster logic to the Dienststelle stored in the preferences. The
                    // check above means it equals the intent's Dienststelle unless the intent
                    // carried none.
                    JDplanLogik dplanLogik = new JDplanLogik(context);
                    dplanLogik.setDienststelle(MyPreferences.getDienststelle(context));

                    // Lead time in minutes between the alarm and the shift begin.
                    int vorlauf = MyPreferences.getAlarmvorlauf(context);

                    //5 min. hinzuzählen, um einen Alarmausfall auf die Minute zu vermeiden
                    GregorianCalendar gcUhrzeit = new GregorianCalendar(TimeZone.getDefault());
                    gcUhrzeit.setTimeInMillis(System.currentTimeMillis());
                    // The next phase is looked up from now plus the lead time plus five minutes;
                    // with a 30-minute lead at 05:00 the lookup instant is 05:35.
                    gcUhrzeit.add(Calendar.MINUTE, vorlauf + 5);

                    //______Dienstplanalarm_______
                    Define_Phase nextPhase = dplanLogik.getNextPhase(gcUhrzeit.getTimeInMillis());
                    // posInDplan is a phase's position in the repeating plan. The current phase
                    // comes from today's calendar date, not from the lookup instant.
                    int phaseNextPos = nextPhase.posInDplan;
                    Define_Phase aktPhase = dplanLogik.getPhaseOfDate(gcAkt.get(GregorianCalendar.DAY_OF_MONTH), gcAkt.get(GregorianCalendar.MONTH), gcAkt.get(GregorianCalendar.YEAR));
                    String straktPhase = aktPhase.name;
                    int phaseAktPos = aktPhase.posInDplan;

                    //wie viele Tage sind es bis zum Folgedienst
                    int diffTage = 0;
                    // The day count wraps past the end of the plan cycle. With a plan length of 7,
                    // current position 5 and next position 1, it gives 7 - 5 + 1 = 3. Positions 2
                    // and 6 give 4, and equal positions give 0, meaning today.
                    if (phaseNextPos < phaseAktPos) {
                        diffTage = dplanLogik.getDienstplanLaenge() - phaseAktPos + phaseNextPos;
                    } else {
                        diffTage = phaseNextPos - phaseAktPos;
                    }

                    // Moves the date forward to the next shift's day. Hour and minute are
                    // overwritten next, while the seconds and milliseconds of now remain.
                    gcAkt.add(Calendar.DAY_OF_YEAR, diffTage);

                    //Begin setzen
                    String sBegin = String.format("%03d", nextPhase.begin);
                    // The begin time is stored as an integer HHMM with no leading zero and is
                    // padded to three digits, so three digits mean a one-digit hour. For example,
                    // 30 becomes 0:30, 730 becomes 7:30 and 1415 becomes 14:15.
                    if(sBegin.length()==3){
                        gcAkt.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sBegin.substring(0,1)));
                        gcAkt.set(Calendar.MINUTE, Integer.parseInt(sBegin.substring(1)));
                    }else{
                        gcAkt.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sBegin.substring(0,2)));
                        gcAkt.set(Calendar.MINUTE, Integer.parseInt(sBegin.substring(2)));
                    }

                    //Den Alarmvorlauf abziehen
                    gcAkt.add(Calendar.MINUTE, -vorlauf);

                    // The alarm instant is the shift begin minus the lead time. For example, begin
                    // 600 with a 60-minute lead on a shift two days ahead gives 05:00 two days
                    // from now.
                    aEvent.alarmTime = gcAkt.getTimeInMillis();

                    // Builds the clock text for the user from the same padded digits, so "730"
                    // reads "7:30" and "1415" reads "14:15".
                    String bgTime = sBegin;
                    if(bgTime.length()==3){
                        bgTime = bgTime.substring(0, 1)+":"+bgTime.substring(1);
                    }else{
                        bgTime = bgTime.substring(0, 2)+":"+bgTime.substring(2);
                    }


                    // The info text starts with a line break, then combines the localized duty
                    // label, the next phase name and its begin time.
                    aEvent.info = "\n"+context.getString(R.string.message_dienst) + ": " + nextPhase.name;
                    aEvent.info += " ("+ context.getString(R.string.message_begin)  + ": "+bgTime+" "+context.getString(R.string.message_clock)+")";


                    //Notificationicon schalten auf ja
                    if(MyPreferences.getNotificationIconEnabled(context)){
                        // Sets the stored notification-icon flag only while the icon option is
                        // enabled; the same update runs again before the alarm is shown below.
                        MyPreferences_alarm.updateNotificationIcon(context, true);
                    }

                    // The next roster alarm is handed to JAlarm.startAlarm before the exception
                    // checks, so it is passed on even when those checks drop the current alarm.
                    JAlarm.startAlarm(context, aEvent);

                    //erst hier das Ereignisse-Aktuell
                    gcAkt.setTimeInMillis(System.currentTimeMillis());
                    // The date parts are read from the current time again, because gcAkt was
                    // shifted to the next shift above. MONTH is zero-based, as Calendar returns
                    // it.
                    int day = gcAkt.get(GregorianCalendar.DAY_OF_MONTH);
                    int month = gcAkt.get(GregorianCalendar.MONTH);
                    int year = gcAkt.get(GregorianCalendar.YEAR);



                    // Fetches today's events from the calendar whose ID is stored in the
                    // preferences; a null or empty list skips the title check.
                    ArrayList<Events> eList = JCalendar.getEventsFromDate(context, MyPreferences.getCalenderID(context), day, month, year);
                    // The stored exception text is searched as one string with indexOf, both for
                    // event titles and for the phase labels below.
                    String sEinstellungen = MyPreferences.getDplanAusnahmen(context);

                    // Set when any exception matches; the first matching event title ends the
                    // loop.
                    boolean alarmFallenlassen = false;
                    if (eList != null && eList.size() > 0) {
                        for (int x = 0; x < eList.size(); x++) {
                            boolean istAusnahme = false;
                            // This is a substring match. A calendar title counts as an exception
                            // if it appears anywhere in the stored exception text; an empty or
                            // missing title never does.
                            String titel = eList.get(x).title;
                            if (titel != null && titel.length() > 0 && sEinstellungen.indexOf(titel) != -1) {
                                istAusnahme = true;
                            }
                            if (istAusnahme) {
                                alarmFallenlassen = true;
                                break;
                            }
                        }
                    }

                    // These checks use today's phase, not the next one. Each code from "N" to "4"
                    // is paired with a localized label, and if that label occurs anywhere in the
                    // exception text the alarm is dropped. A phase name outside this list never
                    // drops the alarm here.
                    if (straktPhase.equals("N") && sEinstellungen.indexOf(context.getString(R.string.message_n)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("N2") && sEinstellungen.indexOf(context.getString(R.string.message_n2)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("A") && sEinstellungen.indexOf(context.getString(R.string.message_a)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("S") && sEinstellungen.indexOf(context.getString(R.string.message_s)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("M") && sEinstellungen.indexOf(context.getString(R.string.message_m)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("T") && sEinstellungen.indexOf(context.getString(R.string.message_t)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("F") && sEinstellungen.indexOf(context.getString(R.string.message_f)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("1") && sEinstellungen.indexOf(context.getString(R.string.message_1)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("2") && sEinstellungen.indexOf(context.getString(R.string.message_2)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("3") && sEinstellungen.indexOf(context.getString(R.string.message_3)) != -1) {
                        alarmFallenlassen = true;
                    }
                    if (straktPhase.equals("4") && sEinstellungen.indexOf(context.getString(R.string.message_4)) != -1) {
                        alarmFallenlassen = true;
                    }
                    // Returning here skips both the notification and AlarmA, but the next alarm
                    // was already passed to JAlarm.startAlarm above.
                    if (alarmFallenlassen) {
                        return;
                    }
                }

                // Reached by every alarm that was not dropped, including non-roster alarms and
                // roster alarms while the roster alarm preference is off.
                if(MyPreferences.getNotificationIconEnabled(context)){
                    MyPreferences_alarm.updateNotificationIcon(context, true);
                }


                // When AlarmA is already in front, nothing more happens: no notification and no
                // new activity.
                if (AlarmA.isInFront() == false) {
                    Intent alarmActivity = new Intent(context, AlarmA.class);
                    alarmActivity.putExtra(JAlarm.ALARM_ISEVENT, isevent);
                    alarmActivity.putExtra(JAlarm.ALARM_INFO, info);
                    if (dienststelle != null && dienststelle.length() > 0) {
                        alarmActivity.putExtra(JAlarm.ALARM_DIENSTSTELLE, dienststelle);
                    }
                    // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                    // non-activity context such as a receiver.
                    alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    // Called before the branches below, so it also runs when the disable-alarm
                    // preference later suppresses both the activity and the notification.
                    AlarmA.acquireStaticLock(context);

                    NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification uses the app icon and "Alarm" as ticker text, with default
                    // lights. FLAG_AUTO_CANCEL removes it once the user taps it.
                    Notification notification = new Notification(R.drawable.icon, "Alarm", System.currentTimeMillis());

                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    // Tapping the notification opens AlarmA with the same extras.
                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0,
                    // so this alarm's extras are the ones delivered.
                    notification.setLatestEventInfo(context, "Alarm", info,
                            PendingIntent.getActivity(context, 0, alarmActivity, PendingIntent.FLAG_CANCEL_CURRENT));

                    // isevent chooses between four cases. Null, empty or "false" always start
                    // AlarmA and notify. "true" does both only while the disable-alarm preference
                    // is off. Any other value only posts the notification, again only while that
                    // preference is off. All cases use JAlarm.ALARM_ID, so a new notification
                    // replaces the previous one.
                    if (isevent == null || isevent.equals("")) {
                        context.startActivity(alarmActivity);
                        nManager.notify(JAlarm.ALARM_ID, notification);
                    } else if (isevent != null && isevent.equals("false")) {
                        context.startActivity(alarmActivity);

                        nManager.notify(JAlarm.ALARM_ID, notification);
                    } else if (isevent != null && isevent.equals("true")) {
                        if (MyPreferences.getDisableAlarm(context) == false) {
                            context.startActivity(alarmActivity);

                            nManager.notify(JAlarm.ALARM_ID, notification);
                        }
                    } else {
                        if (MyPreferences.getDisableAlarm(context) == false) {
                            nManager.notify(JAlarm.ALARM_ID, notification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The log tag is the app name, and only the exception message is logged, without a
            // stack trace.
            Log.e(context.getString(R.string.app_name), "AlarmReceiver - onReceive " + e.getMessage());
        }

    }
}
