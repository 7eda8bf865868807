// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp;

import android.app.Activity;
import android.content.Context;

public class KalenderA extends Activity {
	public static boolean isTerminArtDienstlich(String title, Context ctx) {
		return false;
	}
}
