package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

/**
 * Alarmanzeige für Dienst-, Termin- und Brainalarm (gestartet von AlarmReceiver und
 * AlarmSnoozeReceiver). Spielt den Alarmton, bis geschlummert oder ausgeschaltet wird.
 */
public class AlarmA extends Activity implements TextToSpeech.OnInitListener {

    public static final String LOCK_NAME_STATIC = "de.zalrevex.dienstplanapp.guielements.AlarmA.Static";
    // Schlummerzeit in Minuten
    public static final int SCHLUMMERZEIT = 5;

    private static PowerManager.WakeLock lockStatic = null;
    private static boolean inFront = false;

    private MediaPlayer player = null;
    private TextToSpeech tts = null;
    private final Handler handler = new Handler();
    private float lautstaerke = 1.0f;
    private String isevent, info, dienststelle;

    public static boolean isInFront() {
        return inFront;
    }

    /**
     * Weckt das Gerät bis zum Ende der Alarmanzeige (onDestroy).
     */
    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP, LOCK_NAME_STATIC);
            // einmal freigeben genügt, auch wenn mehrere Alarme die Sperre geholt haben
            lockStatic.setReferenceCounted(false);
        }

        return (lockStatic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.alarm);

        Button btnSchlummern = (Button) findViewById(R.id.btnSchlummern);
        btnSchlummern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schlummern();
                finish();
            }
        });
        Button btnAus = (Button) findViewById(R.id.btnAlarmAus);
        btnAus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        zeigeAlarm();
        starteTon();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        zeigeAlarm();
    }

    private void zeigeAlarm() {
        Bundle extras = getIntent().getExtras();
        isevent = extras != null ? extras.getString(JAlarm.ALARM_ISEVENT) : null;
        info = extras != null ? extras.getString(JAlarm.ALARM_INFO) : null;
        dienststelle = extras != null ? extras.getString(JAlarm.ALARM_DIENSTSTELLE) : null;

        ((TextView) findViewById(R.id.txtAlarmInfo)).setText(info);
        ((TextView) findViewById(R.id.txtAlarmDienststelle)).setText(dienststelle);
    }

    private void starteTon() {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // im Lautlos- und Vibrationsmodus nur bei erzwungenem Alarm
        if (!MyPreferences.getForceAlarm(this) && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
            return;

        if (MyPreferences.getSpeechalarm(this)) {
            tts = new TextToSpeech(this, this);
        }

        String ton = MyPreferences.getRingtoneURI(this);
        Uri uri = ton != null ? Uri.parse(ton) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        try {
            player = new MediaPlayer();
            player.setDataSource(this, uri);
            // Alarmprofil = Audio-Stream (2 Klingelton, 3 Medien, 4 Wecker)
            player.setAudioStreamType(MyPreferences.getProfileAlarm(this));
            player.setLooping(true);
            player.prepare();
            if (MyPreferences.getAlarmsanft(this)) {
                lautstaerke = 0.1f;
                handler.postDelayed(lauter, 3000);
            }
            player.setVolume(lautstaerke, lautstaerke);
            player.start();
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "AlarmA - starteTon " + e.getMessage());
        }
    }

    // sanfter Alarm: alle 3 s etwas lauter
    private final Runnable lauter = new Runnable() {
        @Override
        public void run() {
            if (player != null && lautstaerke < 1.0f) {
                lautstaerke = Math.min(1.0f, lautstaerke + 0.1f);
                player.setVolume(lautstaerke, lautstaerke);
                handler.postDelayed(this, 3000);
            }
        }
    };

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null && info != null) {
            tts.speak(info, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Stellt denselben Alarm in SCHLUMMERZEIT Minuten erneut (AlarmSnoozeReceiver).
     */
    private void schlummern() {
        AlarmEvent ev = new AlarmEvent();
        ev.isEvent = "true".equals(isevent);
        ev.isdienstlich = dienststelle != null;
        ev.dienststelle = dienststelle;
        ev.info = info;
        ev.snooze = true;
        ev.alarmTime = System.currentTimeMillis() + SCHLUMMERZEIT * 60L * 1000L;
        JAlarm.startAlarm(this, ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(lauter);
        if (player != null) {
            player.release();
            player = null;
        }
        if (tts != null) {
            tts.shutdown();
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(JAlarm.ALARM_ID);
        if (getLock(this).isHeld()) {
            getLock(this).release();
        }
    }
}
