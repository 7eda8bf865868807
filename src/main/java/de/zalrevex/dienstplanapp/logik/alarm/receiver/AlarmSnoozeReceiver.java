// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.logik.alarm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmSnoozeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
