// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;

public class EditTerminA extends Activity {
}
