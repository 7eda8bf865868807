/*
 * Shows one alert dialog whose title and text come from the "Title" and "Text" extras of the
 * starting intent, and applies the stored rotation setting in onCreate and again in onResume. The
 * close button finishes the activity, and onDestroy dismisses the dialog held in mDialog.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class MessageA extends Activity {
    
	/**
	 * Kept so onDestroy can dismiss the dialog that onCreate built.
	 */
	private AlertDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.message);
	    
	    if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	     
	    // getExtras() must not be null here, so callers must always supply extras; a missing key
	    // gives a null title or text.
	    String Title = getIntent().getExtras().getString("Title");
	    String Text = getIntent().getExtras().getString("Text");
	    	        
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Title);
		builder.setMessage(Text);
		builder.setIcon(R.drawable.icon);
		// The dialog is not made non-cancelable, so back can close it without finishing the
		// activity.
		builder.setNegativeButton(getString(R.string.btn_close), new DialogInterface.OnClickListener() {

	         @Override
	         public void onClick(DialogInterface dialog, int which) {
	        	// Schliessen der Activity Message
	        	 MessageA.this.finish();
	        	 dialog.cancel();
	         }
	      });
		mDialog = builder.create();
		mDialog.show();
	}

	@Override
	protected void onDestroy() {
		// A recreated activity (e.g. after rotation) shows its own dialog; this one goes with it.
		mDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Anpassen der Drehorientierung als Reaktion auf gespeicherte Aenderungen in
		// den Einstellungen
		if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
