// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.preference.PreferenceActivity;

public class MyPreferences_reg extends PreferenceActivity {
}
