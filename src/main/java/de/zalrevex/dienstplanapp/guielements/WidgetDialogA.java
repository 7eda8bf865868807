/*
 * Shows a date-specific action menu as a dialog over an otherwise empty activity, driven by DAY,
 * MONTH and YEAR string extras in which the month is zero-based, since the title and the birthday
 * check both add one. Picking appointments opens a second list with a create row followed by that
 * day's calendar events, and each row leads to EditTerminA. Picking overtime hands the date's time
 * to JEditUeberstunden, and picking birthdays filters a cached birthday list to that day and shows
 * it in a list dialog. The activity finishes once a terminal action or a cancel or close button
 * runs, so the dialogs are its whole interface.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.adapter.BDAYOBJ;
import de.zalrevex.dienstplanapp.guielements.adapter.GebiListAdapter;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class WidgetDialogA extends Activity{

	/**
	 * Main menu builder; mAlert holds whichever dialog was created last, first the menu and later
	 * the appointments dialog.
	 */
	protected AlertDialog.Builder mBuilderAktionen;
	protected AlertDialog mAlert ;
	protected Context ctx = null;
	/**
	 * Birthday list cache, filled lazily from DienstplanerMain on the first birthday selection and
	 * reused by later selections within this activity.
	 */
	protected ArrayList<BDAYOBJ> mBdays = null;
	
	/**
	 * Reapplies the rotation preference each time the activity comes back; a preference value
	 * matching none of the three strings leaves the current orientation request unchanged.
	 */
	public void onResume(){
		super.onResume();
		if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      ctx = this;
      setContentView(R.layout.message);
      
      if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_sensor))){			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(MyPreferences.getRotation(WidgetDialogA.this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
      
      // A missing extra or non-numeric text makes parseInt below throw, so callers must supply all
      // three values as digit strings.
      String sday = getIntent().getExtras().getString("DAY");
      String smonth = getIntent().getExtras().getString("MONTH");
      String syear = getIntent().getExtras().getString("YEAR");
      
      //SICHERHEITSHALBER NOCHMAL PARSEN
      final int iday = Integer.parseInt(sday);
      final int imonth = Integer.parseInt(smonth);
      final int iyear = Integer.parseInt(syear);
      
      //CALENDAR FROM DATE
      final GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
      // Starting from the current time and then setting only year, month and day keeps the present
      // time of day, so the millis passed on later point at that time on the chosen date.
      cal.setTimeInMillis(System.currentTimeMillis());
      cal.set(iyear, imonth, iday);

      mBuilderAktionen =  new AlertDialog.Builder(ctx);
      mBuilderAktionen.setIcon(R.drawable.icon);
      // Not cancelable, so back cannot dismiss the menu and leave the empty activity open; only
      // the cancel button or an item ends it.
      mBuilderAktionen.setCancelable(false);
      final String[] wahl1;
      // The birthday row exists only when the preference is on, so the menu has two or three rows;
      // the item indices 0 to 2 handled below follow this order.
      if( MyPreferences.getGeburtstag(ctx)){
    	  wahl1 = new String[] {ctx.getString(R.string.tab_termine),ctx.getString(R.string.message_overtime),ctx.getString(R.string.message_birthdays)};
      }else{
    	  wahl1 = new String[] {ctx.getString(R.string.tab_termine),ctx.getString(R.string.message_overtime)};
      }  	  
      
     	
     	// Shows the date as day.month.year with the month turned back to one-based; for example,
     	// extras 5, 2 and 2024 give 5.3.2024.
     	mBuilderAktionen.setTitle(ctx.getString(R.string.title_select_task)+":\n"+sday+"."+String.valueOf(imonth+1)+"."+syear);
     	
     	mBuilderAktionen.setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
     	
     	
     	mBuilderAktionen.setSingleChoiceItems(wahl1, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {		
				if(item == 0){
					ArrayList<Events> termine;
					// Events come either from every calendar or only from the calendar ID stored
					// in preferences; a null result is treated as no events.
					if(MyPreferences.getShowAllCalendars(ctx)){
						termine = JCalendar.getEventsFromDateAll(ctx,iday,imonth,iyear);
					}else{
						termine = JCalendar.getEventsFromDate(ctx,MyPreferences.getCalenderID(ctx),iday,imonth,iyear);
					}	   	   		    	   		
					
					AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
					builder2.setIcon(R.drawable.icon);
					builder2.setCancelable(true);
					builder2.setTitle(ctx.getString(R.string.title_create_selcet_date));
					
					// Row 0 is reserved for creating a new appointment, so the array holds one
					// more slot than there are events; with three events it has four rows.
					int sizeArray = 1;
					
					if(termine != null){
						sizeArray += termine.size();
					}
					
				
					
					final String[] wahl2 = new String[sizeArray];
					
					wahl2[0] = ctx.getString(R.string.title_create_date);
					
					if(termine != null){
					for(int m=0;m<termine.size();m++){
						
						GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
						cal2.setTimeInMillis(termine.get(m).dtstart);
							// Timed events (allDay 0) show their start as HH:mm in the default
							// time zone, while all-day events show a fixed label instead of a
							// time.
							if(termine.get(m).allDay == 0){
								wahl2[(m+1)] = termine.get(m).title+"\n("+new SimpleDateFormat("HH:mm").format(cal2.getTime())+" "+ctx.getString(R.string.message_clock)+")";
							}else{
								wahl2[(m+1)] = termine.get(m).title+"\n("+ctx.getString(R.string.message_allday)+")";
							}
						
						
						}
					}
					
					builder2.setSingleChoiceItems(wahl2, -1, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog2, int item) {
							if(item == 0){
								// The create path passes the selected date so the editor can
								// prefill it, while the existing-event path below passes event and
								// calendar IDs instead.
								Intent i = new Intent(ctx, EditTerminA.class);
								i.putExtra("FROM", "KALENDERVIEW");
								i.putExtra("KALDAY", iday);
								i.putExtra("KALMONTH", imonth);
								i.putExtra("KALYEAR", iyear);
								ctx.startActivity(i);
							}else{
								Intent i = new Intent(ctx, EditTerminA.class);
								// Rows are shifted by one because of the create row, so item - 1
								// is the index in termine.
								i.putExtra("ID_Event", termine.get(item -1 )._id);
								i.putExtra("ID_Calendar", termine.get(item -1 ).calendar_id);
								i.putExtra("FROM", "KALENDERVIEW");
								ctx.startActivity(i);
							}
							
							
							// Both paths end the activity after starting the editor, so returning
							// from it does not show this dialog again.
							dialog2.cancel();
							finish();
						}
					});
					
					builder2.setNegativeButton(ctx.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int id) {
							dialog2.cancel();
							finish();
						}
					});
					mAlert = builder2.create();
					mAlert.show();
				}else if(item==1){
					// Overtime editing receives the chosen date as milliseconds, including the
					// current time of day set earlier.
					Intent i = new Intent(ctx, JEditUeberstunden.class);			
	   		    	i.putExtra("time",cal.getTimeInMillis());
	   		    	ctx.startActivity(i);
	   		    	finish();
				}else if(item == 2 && MyPreferences.getGeburtstag(ctx)){
   		    							
   					// Re-reading the birthday preference guards index 2, which exists only in the
   					// three-row menu.
   					if(mBdays ==  null){
   						mBdays=DienstplanerMain.getBDayList();
   					}
   					
   					if(mBdays != null){
   						  					
   						// newList stays null until the first match, which doubles as the test for
   						// "no birthdays on this day" below.
   						ArrayList<BDAYOBJ> newList = null;
   						for(int m = 0;m<mBdays.size();m++){
  							 							
   							try{
	   							// Birthdays are expected as dot-separated day.month text; for
	   							// example, "24.12.1980" matches iday 24 with imonth 11 because the
	   							// stored month is one-based. Entries that fail to split or parse
	   							// are logged and skipped rather than ending the loop.
	   							String[] bday = mBdays.get(m).bday.split("\\.");
	   							// KONTROLLE OB GLEICHER TAG UND GLEICHER MONAT 
	   							if(Integer.parseInt(bday[0])== iday && Integer.parseInt(bday[1])==(imonth +1)){
	   								if(newList == null){
	   									newList = new ArrayList<BDAYOBJ>();
	   								}
	   								//EINTRAG
	   								newList.add(mBdays.get(m));
	   							}
   							}catch(Exception e){
   								 Log.e(ctx.getString(R.string.app_name),"WidgetDialogA -  "+e.getMessage()+"Birthday="+mBdays.get(m).bday);
   							}
   						}
   						
   						//Eintrag gefunden für diesen Tag
   						if(newList != null){
   							
   							/** BUILD A LIST WITH AVAIL BDAY FOR THIS DAY **/
   							  ListView lgebi = new ListView(ctx);
   							  GebiListAdapter ladapter = new GebiListAdapter(ctx, newList,	cal.getTimeInMillis(), null);		    	 		   
   							  lgebi.setAdapter(ladapter);
   							  
   							  AlertDialog.Builder builder2 = new AlertDialog.Builder(ctx);
   							  builder2.setIcon(R.drawable.icon);
   							  builder2.setCancelable(true);
   							  builder2.setView(lgebi);
   							      							  
   							  builder2.setNegativeButton(ctx.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
 									public void onClick(DialogInterface dialog2, int id) {
 										dialog2.cancel();
 										finish();
 									}
 								});
   							 // The birthday dialog keeps the activity alive until its close button
   							 // finishes it.
   							 builder2.create().show();	
   						}else{
   							// When no birthday matches, or below when no list exists at all, a
   							// short error toast appears and the activity closes.
   							Toast.makeText(ctx, ctx.getString(R.string.toast_error_baseItem1), Toast.LENGTH_SHORT).show();
   							finish();
   						}
	   	
   					}else{
   						Toast.makeText(ctx, ctx.getString(R.string.toast_error_baseItem1), Toast.LENGTH_SHORT).show();
   						finish();
   					}
				}
								
				// Closes the menu dialog for every choice; the appointment and birthday branches
				// have already shown their own second dialog, which keeps the activity open.
				dialog.cancel();
			}
		});
     	
     	mAlert = mBuilderAktionen.create();
        // If showing the dialog throws, the error is logged and the activity finishes instead of
        // staying blank.
        try{
    		mAlert.show();
    	}catch(Exception e){
    		Log.e("Dienstplaner WIDGETMESSAGE",e.getMessage());
    		finish();
    	}
        
    }
    

    
    
  }
