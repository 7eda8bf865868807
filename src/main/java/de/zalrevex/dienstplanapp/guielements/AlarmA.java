// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.content.Context;

public class AlarmA extends Activity {
	public static boolean isInFront() {
		return false;
	}
	public static void acquireStaticLock(Context ctx) {
	}
}
