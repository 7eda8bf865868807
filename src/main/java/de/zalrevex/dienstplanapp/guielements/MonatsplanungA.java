/*
 * Lets the user pick a shift template for each day of one month and writes the chosen days as
 * calendar events. onCreate reads the month from the TIME extra, builds a MonatPlanListAdapter for
 * it and titles the header. The save menu item runs savePlan, which first deletes the events
 * queued in the adapter's delete list, cancelling their pending alarms, and then turns each day's
 * selected JEigenTermin into start and end times passed to save. The orientation preference is
 * applied in both onCreate and onResume. The ad banner gets a locally inflated layout as fallback,
 * tracked through bstdAd and brainlay.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.MonatPlanListAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.TermineAdapter;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MonatsplanungA extends Activity{
	private ListView mListPlan;
	private TextView mTxtMonatHeader;
	private Context ctx;
	private MonatPlanListAdapter adapter;
	/**
	 * Millisecond time from the TIME extra; savePlan reads the year and month from it. It stays 0
	 * when the extra is missing.
	 */
	private long mlmonat;
	
	   /**
	    * True while the locally inflated layout stands in the banner in place of a loaded ad;
	    * onAdOpened clears it.
	    */
	   private boolean bstdAd;

		/**
		 * Fallback banner layout; null until first inflated, and the null checks keep it from
		 * being added to adView twice.
		 */
		private LinearLayout brainlay = null;
		
	   private AdView adView;
	   
	   /**
	    * Pauses the banner along with the activity; the null check covers a layout without
	    * adViewUeb.
	    */
	   public void onPause(){
			super.onPause();
			if(adView!=null){
				adView.pause();
			}
		}
		
		@Override
		protected void onDestroy(){
			super.onDestroy();
		 	if(adView!=null){
		 		adView.destroy();
		 	}
		}

		/**
		 * Resumes the banner only under the same checkWerbung condition under which onCreate set
		 * it up. Then reapplies the orientation preference, which may have changed meanwhile; a
		 * value matching none of the three strings leaves the requested orientation unchanged.
		 */
		@Override
		protected void onResume(){
			super.onResume();
		 	if(!DienstplanerMain.checkWerbung(this)&&adView!=null){
		 		adView.resume();
		 	}
			if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		}
		
		/**
		 * Without a nonzero TIME extra no adapter is created, so the list stays empty, the header
		 * keeps its layout text and savePlan later does nothing.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.monatsplan);
		 	adView = (AdView) this.findViewById(R.id.adViewUeb);
			ctx = this;
			// When hasMenuButton returns true, the action bar is hidden and only the window title
			// is set.
			if(DienstplanerMain.hasMenuButton(this)){
				final ActionBar actionBar = this.getActionBar();
				if(actionBar!=null){
					actionBar.hide();
				}
				setTitle(getString(R.string.lay_termine1a));
			}
			 mListPlan = (ListView)findViewById(R.id.listMonat);
			 mTxtMonatHeader = (TextView)findViewById(R.id.txtmon);
			 GregorianCalendar cal;
			 // getLong returns 0 for a missing key, so an absent TIME and a zero TIME are treated
			 // alike.
			 if(getIntent().getExtras()!=null&&getIntent().getExtras().getLong("TIME")!=0){
					cal = new GregorianCalendar(TimeZone.getDefault());
					mlmonat = getIntent().getExtras().getLong("TIME");
					cal.setTimeInMillis(mlmonat);
					adapter = new MonatPlanListAdapter(ctx, mlmonat);
					mListPlan.setAdapter(adapter);
					// Calendar.MONTH is zero-based, so case 0 is January; e.g. index 2 shows the
					// cal_mar text, a line break and the year.
					switch(cal.get(Calendar.MONTH)){
						case 0:mTxtMonatHeader.setText(getString(R.string.cal_jan)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 1:mTxtMonatHeader.setText(getString(R.string.cal_feb)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;
						case 2:mTxtMonatHeader.setText(getString(R.string.cal_mar)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 3:mTxtMonatHeader.setText(getString(R.string.cal_apr)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 4:mTxtMonatHeader.setText(getString(R.string.cal_mai)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 5:mTxtMonatHeader.setText(getString(R.string.cal_jun)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 6:mTxtMonatHeader.setText(getString(R.string.cal_jul)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 7:mTxtMonatHeader.setText(getString(R.string.cal_aug)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 8:mTxtMonatHeader.setText(getString(R.string.cal_sep)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 9:mTxtMonatHeader.setText(getString(R.string.cal_okt)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 10:mTxtMonatHeader.setText(getString(R.string.cal_nov)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
						case 11:mTxtMonatHeader.setText(getString(R.string.cal_dez)+"\n"+String.valueOf(cal.get(Calendar.YEAR)));break;	
					}
			 }
	    	if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_sensor))){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_landscape))){
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    }else if(MyPreferences.getRotation(this).equals(getString(R.string.rotation_portrait))){
		    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    }
		    
		    
		    /*Werbebanner*/
		    if(!DienstplanerMain.checkWerbung(this)){	    	    	
		    	// Reached only when checkWerbung returns false. If adblockcheck returns true, the
		    	// ad2 layout is shown at once and no ad request is made.
		    	if(DienstplanerMain.adblockcheck(this)){
						LayoutInflater inflater = getLayoutInflater();
						if(brainlay==null){
							brainlay = (LinearLayout) inflater.inflate(R.layout.ad2,(ViewGroup) findViewById(R.id.layBrain));
				    	    adView.addView(brainlay);
				    	    adView.setVisibility(View.VISIBLE);
						}
		    		
		    		bstdAd = true;
		    	}else{
			    	
			    	
			    	// A failed load shows the local ad layout; opening a network ad takes it out
			    	// again.
			    	adView.setAdListener(new AdListener(){
				    	@Override
				    	public void onAdFailedToLoad(int errorCode) {
				    		// On a failed load the local layout ad is added, at most once, thanks
				    		// to the brainlay guard, and bstdAd marks it for removal.
				    		if(!bstdAd){
								LayoutInflater inflater = getLayoutInflater();
								if(brainlay==null){
									brainlay = (LinearLayout) inflater.inflate(R.layout.ad,(ViewGroup) findViewById(R.id.layBrain));
						    		adView.addView(brainlay);
						    		bstdAd = true;
								}
				    		}

				    		adView.setVisibility(View.VISIBLE);    		  
				    	  }
				    	@Override
				    	public void onAdOpened(){
				    		// Removes only the first child of adView with id layBrain, then stops.
				    		if(bstdAd&&brainlay!=null){
								for (int n=0;n<adView.getChildCount();n++){
									if(adView.getChildAt(n).getId()==R.id.layBrain){
										adView.removeViewAt(n);
										break;
									}												
								}
				    		}
				    		bstdAd = false;		  
				    	  }
				    	});
			    	
			    	adView.setVisibility(View.VISIBLE);
			    	adView.loadAd(DienstplanerMain.getRequest(null));
		    	}	    	    	
			}else{
				// GONE is the state that remains, so the hidden banner takes no space in the
				// layout.
				adView.setVisibility(View.INVISIBLE);
		    	adView.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.monatplanmenu, menu);
			return true;
		}
		
		/**
		 * Save writes the plan before closing; cancel closes without writing, so the choices held
		 * in the adapter are dropped.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		    // Handle item selection
		    switch (item.getItemId()) {
			    case R.id.saveTermin:
			    	savePlan();
			        finish();
			        return true;
			    case R.id.canceledit:
			    	finish();
			        return true;
			    default:
			        return super.onOptionsItemSelected(item);
		    }
		}
		
			/**
			 * Creates one timed event in the calendar chosen in the preferences, with no alarm and
			 * an empty description. Months are zero-based as in Calendar, and seconds and
			 * milliseconds are zeroed. If the end lies before the start, the end becomes start
			 * plus 60000 ms; e.g. a 10:00 start with a 09:00 end yields a 10:00 to 10:01 event.
			 */
			private void save(String title,int year1,int month1,int day1,int hh1,int mm1,int year2,int month2,int day2,int hh2,int mm2) {
				Events termin = new Events();
				termin.title = title;
				GregorianCalendar caBegin = new GregorianCalendar(TimeZone.getDefault());
				caBegin.setTimeZone(TimeZone.getDefault());   
				caBegin.set(year1, month1, day1,hh1, mm1,0);
				caBegin.set(Calendar.SECOND, 0);
				caBegin.set(Calendar.MILLISECOND, 0);
				GregorianCalendar caEnd = new GregorianCalendar(TimeZone.getDefault());
				caEnd.setTimeZone(TimeZone.getDefault());
				caEnd.set(year2, month2, day2,hh2, mm2,0);	  					
				caEnd.set(Calendar.SECOND, 0);
				caEnd.set(Calendar.MILLISECOND, 0);
				termin.dtstart = caBegin.getTimeInMillis();
				termin.dtend = caEnd.getTimeInMillis();
				if(termin.dtstart>termin.dtend){
					termin.dtend = termin.dtstart + 60000;
				}
				termin.allDay = 0;
				termin.description = "";
				termin.calendar_id = MyPreferences.getCalenderID(ctx);
				termin.hasAlarm = 0;
				JCalendar.addEvent(this,termin);
			}
			
			/**
			 * Ignores null events and events whose hasAlarm is 0. For each reminder the alarm time
			 * is dtstart minus its minutes; e.g. an 08:00 start with a 15-minute reminder gives
			 * 07:45, which is cancelled only if that time is still ahead. With no reminders, the
			 * start time itself is used.
			 */
			public static void deleteAlarm(Context ctx, Events termin){
				if(termin!=null&&termin.hasAlarm!=0){
					ArrayList<Reminders> list =  JCalendar.readReminders(ctx, termin._id);
					if(list!=null && list.size()>0){
						GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
						for(int n=0;n<list.size();n++){
				    		cal.setTimeInMillis(termin.dtstart);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
				    		cal.add(Calendar.MINUTE, -list.get(n).minutes);
				    		if(System.currentTimeMillis()<cal.getTimeInMillis()){
				    			AlarmEvent ae = new AlarmEvent();
				    			ae.alarmTime = cal.getTimeInMillis();
				    			ae.dienststelle = MyPreferences.getDienststelle(ctx).getDienststellenName();
				    			ae.isdienstlich = TermineAdapter.isDienstlich(termin.title,ctx);
				    			ae.isEvent = true;
				    			ae.snooze = false;
				    			ae.info = termin.description;
				    			JAlarm.cancelAlarm(ctx,ae);
				    		}
						}
					}else{
			    		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			    		cal.setTimeInMillis(termin.dtstart);
			    		if(System.currentTimeMillis()<cal.getTimeInMillis()){
			    			AlarmEvent ae = new AlarmEvent();
			    			ae.alarmTime = cal.getTimeInMillis();
			    			ae.dienststelle = MyPreferences.getDienststelle(ctx).getDienststellenName();
			    			ae.isdienstlich = TermineAdapter.isDienstlich(termin.title,ctx);
			    			ae.isEvent = true;
			    			ae.snooze = false;
			    			ae.info = termin.description;
			    			JAlarm.cancelAlarm(ctx,ae);
			    		}
					}
				}
			}	
			
			/**
			 * Applies the adapter state to the calendar, queued deletions first. Then it adds one
			 * event per day that has a chosen template, where item m lands on day m + 1 of the
			 * month in mlmonat.
			 */
			private void savePlan(){  
				ArrayList<JEigenTermin> tlist = MyPreferences.getEigeneTermineList(ctx);
				// With a missing or empty template list, or without a month (no adapter), nothing
				// is done at all, including the queued deletions.
				if(tlist!=null&&tlist.size()!=0&&adapter!=null){  
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
					cal.setTimeInMillis(mlmonat);
					if(adapter.getdellist()!=null){
						for(int n=0;n<adapter.getdellist().size();n++){
							// deleteAlarm runs before deleteEvent because it reads the event's
							// reminders by its _id.
							deleteAlarm(ctx, adapter.getdellist().get(n));
							JCalendar.deleteEvent(this,adapter.getdellist().get(n)._id, MyPreferences.getCalenderID(ctx));
						}
					}
					 for (int m = 0;m<adapter.getItems().length;m++){
						 	GregorianCalendar cal1 = new GregorianCalendar();
							GregorianCalendar cal2 = new GregorianCalendar();
							JEigenTermin vorlage = null;
							// Picks the first template whose name equals the selected one's, so
							// templates sharing a name resolve to the earliest entry.
							for(int i=0;i<tlist.size();i++){
								// selectedTermin -1 means no template was chosen for this day.
								// Otherwise it is the index of the chosen template in tlist.
								int sel = adapter.getItems()[m].selectedTermin;
								if(sel!=-1&&tlist.get(i).name.equals(tlist.get(sel).name)){
									vorlage = tlist.get(i);
									break;
								}
							}
							if(vorlage!=null){
								int hhvon = 0;
								int mmvon = 0;
								// Times are digit strings HMM or HHMM: 830 gives 8:30 and 1415
								// gives 14:15. Any length other than 3 is read as HHMM.
								if(vorlage.von.length()==3){
									hhvon = Integer.parseInt(vorlage.von.substring(0, 1));
									mmvon = Integer.parseInt(vorlage.von.substring(1, 3));
								}else{
									hhvon = Integer.parseInt(vorlage.von.substring(0, 2));
									mmvon = Integer.parseInt(vorlage.von.substring(2, 4));
								}
								int hhbis = 0;
								int mmbis = 0;
								if(vorlage.bis.length()==3){
									hhbis = Integer.parseInt(vorlage.bis.substring(0, 1));
									mmbis = Integer.parseInt(vorlage.bis.substring(1, 3));
								}else{
									hhbis = Integer.parseInt(vorlage.bis.substring(0, 2));
									mmbis = Integer.parseInt(vorlage.bis.substring(2, 4));
								}
								// Comparing the whole strings as numbers orders the times: e.g.
								// von 2200 and bis 600 give 600 < 2200, so the end moves to the
								// next day.
								int ivon = Integer.parseInt(vorlage.von);
								int ibis = Integer.parseInt(vorlage.bis);
								cal1.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),m + 1, hhvon, mmvon, 0);
								cal2.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),m + 1, hhbis, mmbis, 0);	  
								if(ibis<ivon){
									// add carries into month and year, so a night shift on the
									// month's last day ends on the first day of the next month.
									cal2.add(Calendar.DAY_OF_YEAR, 1);
								}
								save(vorlage.name,cal1.get(Calendar.YEAR),cal1.get(Calendar.MONTH),cal1
										.get(Calendar.DAY_OF_MONTH),cal1
										.get(Calendar.HOUR_OF_DAY),cal1
										.get(Calendar.MINUTE),cal2.get(Calendar.YEAR),cal2.get(Calendar.MONTH),cal2
										.get(Calendar.DAY_OF_MONTH),cal2
										.get(Calendar.HOUR_OF_DAY),cal2
										.get(Calendar.MINUTE));
							}
					}
				}
			}						
}
