/*
 * Lets the user pick a fuel type from six fixed names, stores the choice under the "SPRIT" key in
 * the default shared preferences and notifies DienstplanerWidgetProvider3 with ACTION_DIALOGSPRIT
 * before closing. The names must match the strings WidgetDialogA3 maps to fuel IDs, so renaming
 * one here breaks that lookup.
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

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider3;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class WidgetDialogA1 extends Activity{
	
	
	protected AlertDialog.Builder mBuilderAktionen;
	protected AlertDialog mAlert ;
	protected Context ctx = null;
	
	/**
	 * Applies the rotation preference on every resume, as onCreate does; values matching none of
	 * the three strings leave the orientation request as it is.
	 */
	public void onResume(){
		super.onResume();
		if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      ctx = this;
      setContentView(R.layout.message);
      
      if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA1.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
      

      mBuilderAktionen =  new AlertDialog.Builder(ctx);
      mBuilderAktionen.setIcon(R.drawable.icon);
      // With cancel disabled, back cannot dismiss the list; only the cancel button or a selection
      // ends the activity.
      mBuilderAktionen.setCancelable(false);
      // The order here sets the item indices, but the stored value is the selected string itself,
      // not its index.
      final String[] wahl1 = {"Diesel","Super","Super E10","Super Plus","Autogas LPG","Erdgas CNG"}; 
      
        	
     	
     	mBuilderAktionen.setTitle("Treibstoffart wählen");
     	
     	mBuilderAktionen.setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
     	
     	
     	mBuilderAktionen.setSingleChoiceItems(wahl1, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {		
				
				
				//Shared Preference für Treibstoffart
	     	   	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
	     	   	Editor editor = settings.edit();
	     	   	editor.putString("SPRIT",wahl1[item]);
	     	   	// commit writes synchronously, so the preference is saved before the broadcast
	     	   	// below lets the widget provider read it.
	     	   	editor.commit(); 
	     	   	
	     	   Intent i = new Intent(ctx,DienstplanerWidgetProvider3.class); 
	        	i.setAction(DienstplanerWidgetProvider3.ACTION_DIALOGSPRIT);	               	
	        	// The intent names the provider class explicitly, so only that receiver gets the
	        	// action.
	        	ctx.sendBroadcast(i);
									
				dialog.cancel();
				finish();
			}
		});
     	
     	mAlert = mBuilderAktionen.create();
        // A failure to show the dialog is logged and the activity finishes rather than remaining
        // empty.
        try{
    		mAlert.show();
    	}catch(Exception e){
    		Log.e("Dienstplaner WIDGETMESSAGE",e.getMessage());
    		finish();
    	}
        
    }
    

    
    
  }
