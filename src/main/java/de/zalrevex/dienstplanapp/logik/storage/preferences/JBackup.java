// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.content.Context;

public class JBackup {
	public static boolean backup(Context ctx) {
		return false;
	}
	public static boolean restore(Context ctx) {
		return false;
	}
}
