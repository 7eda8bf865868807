/*
 * Looks up nearby fuel prices and lets the user open one station's address in a map search. It
 * reads the fuel name and radius saved by the other widget dialogs, turns the name into a fuel ID,
 * adds lat and lon from the intent extras and fetches results through JGetTankList synchronously
 * inside onCreate. A non-null result becomes a list dialog of price, name, address and update
 * time, while a null result finishes the activity without showing anything.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.tanken.ERGEBNIS_TANKEN;
import de.zalrevex.dienstplanapp.logik.tanken.JGetTankList;
import de.zalrevex.dienstplanapp.logik.tanken.MEHR_TANKEN;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WidgetDialogA3  extends Activity{

	
	protected AlertDialog.Builder mBuilderAktionen;
	protected AlertDialog mAlert ;
	protected Context ctx = null;
	
	public void onResume(){
		super.onResume();
		if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      ctx = this;
      setContentView(R.layout.message);
      
      JGetTankList tanke= new JGetTankList(ctx);
		MEHR_TANKEN mehrtanken = new MEHR_TANKEN();
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// These defaults apply when the dialogs that write these keys have never run: "Super E10"
		// and a 5 km radius.
		final String sprit = preferences.getString("SPRIT", "Super E10");
		final int radius = preferences.getInt("RADIUS", 5);
	
		// Names are compared ignoring case and must match the choices offered in WidgetDialogA1; a
		// name matching none leaves fuel_id unassigned here.
		if(sprit.equalsIgnoreCase("Diesel")){
			mehrtanken.fuel_id="4";
		}else if(sprit.equalsIgnoreCase("Erdgas CNG")){
			mehrtanken.fuel_id="13";
		}else if(sprit.equalsIgnoreCase("Autogas LPG")){
			mehrtanken.fuel_id="12";
		}else if(sprit.equalsIgnoreCase("Super E10")){
			mehrtanken.fuel_id="1";
		}else if(sprit.equalsIgnoreCase("Super")){
			mehrtanken.fuel_id="2";
		}else if(sprit.equalsIgnoreCase("Super Plus")){
			mehrtanken.fuel_id="3";
		}
		// getExtras() must be non-null, so the caller has to pass extras; lat and lon go on as
		// strings.
		mehrtanken.lat=getIntent().getExtras().getString("lat");
		mehrtanken.lon=getIntent().getExtras().getString("lon");
		mehrtanken.radius=radius;
		// result is final because the item listener reads it later to look up the tapped station
		// by its row index.
		final ArrayList<ERGEBNIS_TANKEN> result = tanke.getTankList(mehrtanken);    
		  
		if(result != null){
			final String[] lines = new String[result.size()];

			for(int n =  0;n<lines.length;n++){
				
				// Each row holds price, name and address, then lastupdate read as epoch
				// milliseconds and formatted as dd.MM.yyyy - HH:mm in the default time zone.
				lines[n]=result.get(n).preis+"€\t\t"+result.get(n).name+"\n"+result.get(n).addr+"\n"+new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(new Date(result.get(n).lastupdate))+" Uhr";
			}
		
		
		      // Orientation is applied here only when there are results, since the activity
		      // finishes otherwise.
		      if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_sensor))){			
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}else if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_landscape))){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else if(MyPreferences.getRotation(WidgetDialogA3.this).equals(getString(R.string.rotation_portrait))){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
		
		      mBuilderAktionen =  new AlertDialog.Builder(ctx);
		      mBuilderAktionen.setIcon(R.drawable.icon);
		      mBuilderAktionen.setCancelable(false);
		      
		     	
		     	mBuilderAktionen.setTitle("Tankstelle wählen");
		     	
		     	mBuilderAktionen.setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
		     	
		     	
		     	mBuilderAktionen.setSingleChoiceItems(lines, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {		
						
						String addr = result.get(item).addr;
						
						// Only the address text before the first line break becomes the search
						// query, and it is URL-encoded so spaces and special characters are
						// escaped in the query string.
						if(addr.indexOf("\n") != -1){
							addr=addr.substring(0,addr.indexOf("\n"));
						}
						addr=URLEncoder.encode(addr);
						String url = "http://maps.google.de/maps?hl=de&tab=wl&q="+addr;
    					 
    					// Opening the URL with ACTION_VIEW leaves the choice of handling app to
    					// the system.
    					Intent i = new Intent(Intent.ACTION_VIEW);
    					i.setData(Uri.parse(url));
    					startActivity(i);
					
						dialog.cancel();
						finish();
					}
				});
		     	
		     	mAlert = mBuilderAktionen.create();
		        try{
		    		mAlert.show();
		    	}catch(Exception e){
		    		Log.e("Dienstplaner WIDGETMESSAGE",e.getMessage());
		    		finish();
		    	}
		}else{
			// With no result list, the activity closes without any message.
			finish();
		}
        
    }
}
