/*
 * Shows a splash screen with the version and build text and a background picked by date and
 * orientation, then hands over to DienstplanerMain. onCreate starts two threads that run side by
 * side with nothing waiting for each other: one does startup work (overtime data upgrade, birthday
 * setup, removal of two fixed XML files, loading all plans, scheduling the auto update), the other
 * runs a feature check, waits up to _splashTime and then starts the main activity. A touch ends
 * the wait early, and pausing finishes the splash; leaving the app, unlike a rotation, stops the
 * main activity from being started.
 */
package de.zalrevex.dienstplanapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.logik.JFeiertag;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;
import de.zalrevex.dienstplanapp.logik.update.JUpdate;
import de.zalrevex.dienstplanapp.logik.update.PlanUpd;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Splash extends Activity {

    // Display time, in milliseconds
    protected int _splashTime = 2000;
    /**
     * Also serves as the lock object: its run method waits on itself, and onTouchEvent notifies
     * it.
     */
    private Thread splashThread;
    // Set when the user leaves the splash: then the main activity is not started any more.
    private volatile boolean verlassen = false;
    private TextView txt = null;
    /**
     * Assigned on the startup work thread.
     */
    private JDplanLogik logik = null;
    Splash ctx;
    
    /**
     * Chooses the background by today's date: December 6 to 26, December 31 or January 1, Easter
     * Sunday or Monday, and otherwise the default; land selects the landscape variant of each
     * image.
     */
    private void setBackGroundSplash(LinearLayout lin, boolean land) {
    	
    	 final GregorianCalendar cal = new GregorianCalendar();
    	 cal.setTimeInMillis(System.currentTimeMillis());
    	 
    	 if(cal.get(GregorianCalendar.MONTH) == GregorianCalendar.DECEMBER) {
    		 
    		 // The other December days fall through to the default background.
    		 if(cal.get(GregorianCalendar.DAY_OF_MONTH) >= 6 && cal.get(GregorianCalendar.DAY_OF_MONTH) <= 26) {
    			 if(land) {
        			 lin.setBackgroundResource(R.drawable.splash_weihnachten_land);
        		 }else {
        			 lin.setBackgroundResource(R.drawable.splash_weihnachten);
        		 }
    			
    		 }else if(cal.get(GregorianCalendar.DAY_OF_MONTH) == 31) {
    			 if(land) {
        			 lin.setBackgroundResource(R.drawable.splash_silvester_land);
        		 }else {
        			 lin.setBackgroundResource(R.drawable.splash_silvester);
        		 }
    			 
    		 }else {
    			 if(land) {
        			 lin.setBackgroundResource(R.drawable.splash_land);
        		 }else {
        			 lin.setBackgroundResource(R.drawable.splash);
        		 }
    		 }
    		 
    	 }else if(cal.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY && cal.get(GregorianCalendar.DAY_OF_MONTH) == 1) {
    			 
    			 if(land) {
        			 lin.setBackgroundResource(R.drawable.splash_silvester_land);
        		 }else {
        			 lin.setBackgroundResource(R.drawable.splash_silvester);
        		 }
    		 
    	 }else {

    		     // Easter is computed for the current year and compared by day of year, so both
    		     // values always refer to the same year.
    		     if(JFeiertag.getOstermontag(cal.get(GregorianCalendar.YEAR)).get(GregorianCalendar.DAY_OF_YEAR) == cal.get(GregorianCalendar.DAY_OF_YEAR) 
    					|| JFeiertag.getOstersonntag(cal.get(GregorianCalendar.YEAR)).get(GregorianCalendar.DAY_OF_YEAR) == cal.get(GregorianCalendar.DAY_OF_YEAR)) {
    		    	 
    		    	 
    		    	 if(land) {
      					lin.setBackgroundResource(R.drawable.splash_oster_land);
      				}else {
      					 lin.setBackgroundResource(R.drawable.splash_oster);
      				}
  					 
  				}else {
  					 if(land) {
       					lin.setBackgroundResource(R.drawable.splash_land);
       				}else {
       					 lin.setBackgroundResource(R.drawable.splash);
       				}
  				}
   		 
    	 }
    	
    }
    
	/**
	 * Returns true while the screen is in landscape, also on devices whose natural orientation is
	 * landscape (there rotation 0 is landscape).
	 */
	public boolean isLandscape(Context context) {
	    return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	
    	final Splash splash = this;
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        
        
        txt = (TextView)findViewById(R.id.txtVersionSplash);
        
        txt.setText("Version: " + JUpdate.getLocalVersionName(this) + "\n" + "Build: " + JUpdate.getLocalBuildnumber(this));
        
        ctx = this;
        
        LinearLayout linsplash = (LinearLayout)findViewById(R.id.laysplash);
        
        // In portrait the sensor may rotate the screen; a splash started in landscape is locked to
        // landscape.
        if(!isLandscape(this)) {
        	setBackGroundSplash(linsplash,false);
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }else {
        	setBackGroundSplash(linsplash,true);
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        

        
        // Nothing joins this thread, so the main activity can start before this work has finished.
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				 JUeberstunden.upgrade(ctx);
	        		
	       		 if(MyPreferences.getGeburtstag(splash)) {
	       			DienstplanerMain.setGebi(splash,MyPreferences.getWhatsappUse(splash));
	       		}
	       		 
	       		File files = getFilesDir();
	       		
	       		// Both fixed files are deleted from app storage whenever present.
	       		if(new File(files, "bmo4.xml").exists()) {
		       			new File(files, "bmo4.xml").delete();
		       		}
		       		
		       		if(new File(files, "bmo5.xml").exists()) {
		       			new File(files, "bmo5.xml").delete();
		       		}
	       		 
	       		 
	       		logik = new JDplanLogik(splash);
	       		
	       		logik.loadAll();
	       		 
	       		
	       		if(MyPreferences.getAutoUpdate(splash)) {
	       			
	       			final long time = System.currentTimeMillis();
	       			final GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
	       			cal.setTimeInMillis(time);
	       			// Seconds and milliseconds are cleared so the update time falls on a whole
	       			// minute.
	       			cal.set(Calendar.SECOND, 0);
	       			cal.set(Calendar.MILLISECOND, 0);
	       			
	       			// The period is counted in minutes and converted in long arithmetic, so it
	       			// cannot overflow int; a period of 60 schedules the update one hour after the
	       			// start of the current minute.
	       			long zeit = cal.getTimeInMillis() + (MyPreferences.getUpdatePeriode(splash)*60L*1000L);
	       			
	       			
	       			
	       			// Deactivated and activated anew on every start with the fresh time.
	       			JUpdate.deactivate(splash);
	       			JUpdate.activate(zeit, splash);
	       			
	       		}
	            
	       		 
			}
		}).start();
        
        		 
        // thread for displaying the SplashScreen
        splashThread = new Thread() {
            @Override
            public void run() {
                   
                	// Runs before the wait, so this check adds to the time the splash stays
                	// visible.
                	if(DienstplanerMain.isPolOk(ctx) == -1 && MyPreferences.getTestPol(getApplicationContext())){
                		int res = DienstplanerMain.checkFeatures2(getApplicationContext());
                		
                		if(res != -1) {
                			MyPreferences.setPolTrue(getApplicationContext());
                			DienstplanerMain.setPol(DienstplanerMain.getAccountmailname(getApplicationContext()), getApplicationContext(), res);
                			
                			// A result of 1 additionally triggers a first download of the plan as
                			// XML.
                			if(res == 1) {
                				PlanUpd.downloadFirstTime(ctx,"xml");
                			}
                			
                		}
                		
                	}
                	
                try {
                    // Waits on the thread object itself, which is the object onTouchEvent
                    // notifies, so a touch ends the wait early.
                    synchronized(this){
                        wait(_splashTime);
                    }

                } catch(InterruptedException e) {
                    // An interruption is only logged; the finally block still continues.
                    Log.e(getString(R.string.app_name), "Splash - onCreate " + e.getMessage());
                } finally {
                
                    Intent i = new Intent();
                    i.setClass(splash, DienstplanerMain.class);
                    // Once the user has left the app, only the splash is finished and the main
                    // activity is not opened.
                    if (!verlassen)
                        startActivity(i);
                    finish();
                }
            }
        };

        splashThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the splash never reappears on back navigation. Leaving the
        // app (not a rotation) also keeps the display thread from starting the main activity.
        verlassen = !isChangingConfigurations();
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // Only the initial press counts; every touch event is consumed by returning true.
        if(evt.getAction() == MotionEvent.ACTION_DOWN)
        {
            synchronized(splashThread){
                splashThread.notifyAll();
            }
        }
        return true;
    }
}
