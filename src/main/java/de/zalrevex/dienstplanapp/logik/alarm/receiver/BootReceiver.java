package de.zalrevex.dienstplanapp.logik.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.zalrevex.dienstplanapp.logik.alarm.BootService;

/**
 * Startet nach dem Hochfahren den BootService, der alle Alarme neu setzt.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BootService.acquireStaticLock(context);
        context.startService(new Intent(context, BootService.class));
    }
}
