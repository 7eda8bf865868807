/*
 * Base activity for the settings subpages. It hides the ActionBar on devices with a menu button
 * and applies the rotation setting each time the page resumes. It also shows prefmenu, whose close
 * item finishes the page. Subclasses call super.onCreate before adding their own preferences.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;

/**
 * Gemeinsames der Unterseiten der Einstellungen: Ausrichtung, ActionBar und Menü (prefmenu) wie in MyPreferences.
 */
class MyPreferences_base extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(DienstplanerMain.hasMenuButton(this)){
			ActionBar bar=getActionBar();
			if(bar!=null){
				bar.hide();
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The setting is read on every resume, so a change made on another page applies when the
		// user returns. Any other value leaves the orientation as it is.
		if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.prefmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.prefclose){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
