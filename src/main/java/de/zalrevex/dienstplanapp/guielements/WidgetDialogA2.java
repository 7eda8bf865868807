/*
 * Asks for a search radius in kilometres through a text field prefilled with 5, saves it as the
 * int "RADIUS" in the default shared preferences and then broadcasts ACTION_DIALOGRADIUS to
 * DienstplanerWidgetProvider3. WidgetDialogA3 reads the same key with 5 as its default, so both
 * ends agree on the fallback value.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider3;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class WidgetDialogA2 extends Activity{
	
	protected AlertDialog.Builder mBuilderAktionen;
	protected AlertDialog mAlert ;
	protected Context ctx = null;
	
	/**
	 * Reapplies the rotation preference on resume; values matching none of the three strings leave
	 * the orientation alone.
	 */
	public void onResume(){
		super.onResume();
		if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      ctx = this;
      setContentView(R.layout.message);
      
      if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA2.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

      mBuilderAktionen =  new AlertDialog.Builder(ctx);
      mBuilderAktionen.setIcon(R.drawable.icon);
      // Not cancelable, so back cannot close the dialog; only the cancel or save button ends the
      // activity.
      mBuilderAktionen.setCancelable(false);
      // The field is captured by the save listener, which reads its text only when the button is
      // pressed.
      final EditText pick =new EditText(this);
     
      pick.setText("5");
      mBuilderAktionen.setView(pick);
     	
     	mBuilderAktionen.setTitle("Umkreis (KM) wählen");
     	
     	mBuilderAktionen.setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
     	
     	mBuilderAktionen.setPositiveButton(ctx.getString(R.string.btn_save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(ctx,DienstplanerWidgetProvider3.class); 
		     		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		     		final Editor editor = settings.edit();
		     		
		     		

		     		
		     		// Empty text stores 5; otherwise the text is parsed, so "12" stores 12 while
		     		// "abc" throws NumberFormatException and stores 5.
		     		if(pick.getEditableText().toString() != null && pick.getEditableText().toString().length() > 0)
		     		{
		     			try{
		     				editor.putInt("RADIUS", Integer.parseInt(pick.getEditableText().toString()));
		     			}catch(NumberFormatException e){
		     				// non-numeric input falls back to the default radius
		     				editor.putInt("RADIUS", 5);
		     			}
		     		}else{
		     			editor.putInt("RADIUS", 5);
		     		}   			    
					// Saved synchronously before the broadcast, so the provider sees the new
					// radius when it handles the action.
					editor.commit();
					
					i.setAction(DienstplanerWidgetProvider3.ACTION_DIALOGRADIUS);	               	
		        	ctx.sendBroadcast(i);		  

				// Cancel and save both close the dialog and finish the activity, so it handles
				// exactly one answer.
				dialog.cancel();
				finish();
			}
		});
     	mAlert = mBuilderAktionen.create();
        try{
    		// If showing fails, the error is logged and the activity finishes.
    		mAlert.show();
    	}catch(Exception e){
    		Log.e("Dienstplaner WIDGETMESSAGE",e.getMessage());
    		finish();
    	}
        
    }

  }
