/*
 * Shows the stored duty units for a chosen date, either as a list through EinheitenAdapter or as
 * an hour-by-hour day view through DayViewAdapter. The day view is fed by the grid that init
 * builds. The radio buttons switch between the two modes. Date-picker changes schedule a reload
 * 500 ms later on a Timer, and each new change replaces any reload still pending. onCreate,
 * onResume and onConfigurationChanged rebuild the adapter from the picker's current date. Any
 * exception while building an adapter is caught, logged where the handler logs, and shown as the
 * toast_no_plans message. The screen orientation follows the rotation setting in MyPreferences.
 */
package de.zalrevex.dienstplanapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.guielements.adapter.DayViewAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.EinheitenAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.JZeit;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class EinheitenA extends Activity {

	private Context ctx;
	private ListView listEinheiten;
	private DatePicker datePick;
	private RadioButton radioListe=null, radioTag=null;
	/**
	 * Holds the grid from the latest init call; row 0 is the header row and there is one column
	 * per unit.
	 */
	private JZeit grid[][];
	/**
	 * The pending delayed reload, if any, which the next date change cancels.
	 */
	private Timer timer=null;

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	try {
			if (radioListe.isChecked()) {
				// DatePicker months are 0-based like GregorianCalendar.MONTH, so the values pass
				// unchanged to the adapters and to init.
				listEinheiten.setAdapter(new EinheitenAdapter(this, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
			}
			else listEinheiten.setAdapter(new DayViewAdapter(ctx, init(datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()), listEinheiten, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
    	} catch (Exception e) {Log.e(getString(R.string.app_name),"EinheitenA - onConfigurationChanged "+e.getMessage());Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx=this;
        // The setting is compared with the three rotation strings; if none matches, the
        // orientation is left unchanged.
        if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_sensor))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_landscape))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_portrait))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.einheiten);
        
        listEinheiten = (ListView)findViewById(R.id.einheitenListe);
        datePick=(DatePicker)findViewById(R.id.dateeinheiten1);
        // The picker starts at today's date in the device's default time zone.
        GregorianCalendar calAkt=new GregorianCalendar(TimeZone.getDefault());
        calAkt.setTimeInMillis(System.currentTimeMillis());
        
        radioListe=(RadioButton)findViewById(R.id.radioEinheitListe);
        radioTag=(RadioButton)findViewById(R.id.radioEinheitTag);
        radioListe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        try {		        	
					listEinheiten.setAdapter(new EinheitenAdapter(ctx, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
		        } catch (Exception e) {Log.e(getString(R.string.app_name),"EinheitenA - onCreate "+e.getMessage());Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
			}
		});
        radioTag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        try {
		        	listEinheiten.setAdapter(new DayViewAdapter(ctx, init(datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()), listEinheiten, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
		        } catch (Exception e) {Log.e(getString(R.string.app_name),"EinheitenA - onCreate "+e.getMessage());Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
			}
		});
        
		datePick.init(calAkt.get(GregorianCalendar.YEAR), calAkt.get(GregorianCalendar.MONTH), calAkt.get(GregorianCalendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// reload delayed so fast scrolling through dates only triggers one refresh
				if (timer!=null) {
					try {
						timer.cancel();
					} catch (Exception e) {
						timer=null;
					}
				}
            	timer=new Timer();
            	// Only a change that is not followed by another within 500 ms reaches SetDataTask.
            	timer.schedule(new SetDataTask(), 500);
			}
		});

        try {
        	// The first view follows whichever radio button is checked when this runs.
        	if (radioListe.isChecked()) {
				listEinheiten.setAdapter(new EinheitenAdapter(this, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
			}
			else listEinheiten.setAdapter(new DayViewAdapter(ctx, init(datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()), listEinheiten, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
        } catch (Exception e) {Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
    }
    
    /**
     * Runs on the Timer's background thread, so the adapter is swapped through runOnUiThread. Only
     * the wrapped Thread's run method is invoked there, so no extra thread is started.
     */
    class SetDataTask extends TimerTask {
    	  @Override
    	  public void run() {
    		EinheitenA.this.runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					try {
			        	if (radioListe.isChecked()) {
							listEinheiten.setAdapter(new EinheitenAdapter(ctx, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
						}
						else listEinheiten.setAdapter(new DayViewAdapter(ctx, init(datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()), listEinheiten, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
			        } catch (Exception e) {Log.e(getString(R.string.app_name),"EinheitenA - onCreate "+e.getMessage());Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
				}
			}));
    	  }
      }
    
    /**
     * Builds the day-view grid: one column per stored unit name, a header row, and 24 hour rows
     * filled from that unit's phase on the given day and on the day before. Returns null when no
     * units are stored.
     */
    private JZeit[][] init(int day, int mon, int year) {
		String list[]=MyPreferences.getDplanEinheiten(ctx);
		if (list!=null) {
			int aktColor=Color.RED;
			String begin="";
			String ende="";
			GregorianCalendar calDate=new GregorianCalendar(TimeZone.getDefault());
			
			int anzahl = list.length;
			// row 0 is the header, rows 1..24 are the hours of the day
			grid = new JZeit[25][anzahl];
			
			// Each unit gets its own JDplanLogik bound to its name through setDienststelle.
			JDplanLogik logik[]=new JDplanLogik[list.length];
			for (int n=0; n<list.length; n++) {
				// Cycles the column colour. aktColor starts at RED, so units get BLUE, GREEN,
				// MAGENTA, LTGRAY, CYAN, YELLOW, BLACK, RED in turn, and the ninth unit starts
				// again at BLUE.
				if (aktColor==Color.BLACK) aktColor=Color.RED; else
				if (aktColor==Color.RED) aktColor=Color.BLUE; else
				if (aktColor==Color.BLUE) aktColor=Color.GREEN; else
				if (aktColor==Color.GREEN) aktColor=Color.MAGENTA; else
				if (aktColor==Color.MAGENTA) aktColor=Color.LTGRAY; else
				if (aktColor==Color.LTGRAY) aktColor=Color.CYAN; else
				if (aktColor==Color.CYAN) aktColor=Color.YELLOW; else
				if (aktColor==Color.YELLOW) aktColor=Color.BLACK;
				logik[n]=new JDplanLogik(ctx);
				logik[n].setDienststelle(list[n]);
				Define_Phase ph=logik[n].getPhaseOfDate(day, mon, year);
				calDate.set(year, mon, day);
				// add rolls over month and year; for example, day 1 of month 0 becomes day 31 of
				// month 11 of the previous year.
				calDate.add(Calendar.DAY_OF_MONTH, -1);
				Define_Phase phbefore=logik[n].getPhaseOfDate(calDate.get(Calendar.DAY_OF_MONTH), calDate.get(Calendar.MONTH), calDate.get(Calendar.YEAR));
				for (int m=0; m<25; m++) {
					// The header cell carries only the unit name and colour, with aktHour -1 so it
					// differs from the hour rows.
					if (m==0) {
						grid[m][n] = new JZeit();
						grid[m][n].aktHour=-1;
						grid[m][n].txt=list[n];
						grid[m][n].color=aktColor;
					} else {
						// Times are stored as HHMM integers and padded to three digits. Three
						// digits give a one-digit hour, e.g. 630 becomes 6:30 and 30 becomes 0:30.
						// Four digits give a two-digit hour, e.g. 1415 becomes 14:15. Every hour
						// row of a unit gets the same times; only aktHour differs (0..23).
						begin=String.format("%03d", ph.begin);
						ende=String.format("%03d", ph.ende);
						// When the day's begin and end are both 0, the end that is shown is taken
						// from the previous day.
						if (ph.begin==0 && ph.ende==0) ende=String.format("%03d", phbefore.ende);
						grid[m][n] = new JZeit();
						grid[m][n].aktHour=m-1;
						grid[m][n].txt=list[n];
						grid[m][n].color=aktColor;
						if (ph.begin==0 && ph.ende==0) {
							// No previous begin, or a previous shift that ends later on its own
							// day, sets type 0. An end at or before the begin runs past midnight;
							// for example, 2200 to 600 gives the row a start of 0:00 and an end of
							// 6:00, and keeps 22:00 and 6:00 as the previous day's times.
							if (phbefore.begin==0) grid[m][n].type=0; else {
								if (phbefore.ende>phbefore.begin) {
										grid[m][n].type=0;
								} else {
									grid[m][n].hhvon=0;
									grid[m][n].mmvon=0;
									String bbegin=String.format("%03d", phbefore.begin);
									String bende=String.format("%03d", phbefore.ende);
									if (bbegin.length()==3) {grid[m][n].hhvonbefore=Integer.parseInt(bbegin.substring(0, 1));grid[m][n]. mmvonbefore=Integer.parseInt(bbegin.substring(1, 3));}
									else {grid[m][n].hhvonbefore=Integer.parseInt(bbegin.substring(0, 2));grid[m][n].mmvonbefore=Integer.parseInt(bbegin.substring(2, 4));}
									if (bende.length()==3) {grid[m][n].hhbisbefore=Integer.parseInt(bende.substring(0, 1));grid[m][n].mmbisbefore=Integer.parseInt(bende.substring(1, 3));}
									else {grid[m][n].hhbisbefore=Integer.parseInt(bende.substring(0, 2));grid[m][n].mmbisbefore=Integer.parseInt(bende.substring(2, 4));}
								}
								// ende already holds the previous day's end (set above), padded.
								if (ende.length()==3) {grid[m][n].hhbis=Integer.parseInt(ende.substring(0, 1));grid[m][n].mmbis=Integer.parseInt(ende.substring(1, 3));}
								else {grid[m][n].hhbis=Integer.parseInt(ende.substring(0, 2));grid[m][n].mmbis=Integer.parseInt(ende.substring(2, 4));}
							}
						} else {
							// A regular day, for example 630 to 1415, gives hhvon 6, mmvon 30,
							// hhbis 14 and mmbis 15.
							if (begin.length()==3) {grid[m][n].hhvon=Integer.parseInt(begin.substring(0, 1));grid[m][n].mmvon=Integer.parseInt(begin.substring(1, 3));}
							else {grid[m][n].hhvon=Integer.parseInt(begin.substring(0, 2));grid[m][n].mmvon=Integer.parseInt(begin.substring(2, 4));}
							if (ende.length()==3) {grid[m][n].hhbis=Integer.parseInt(ende.substring(0, 1));grid[m][n].mmbis=Integer.parseInt(ende.substring(1, 3));}
							else {grid[m][n].hhbis=Integer.parseInt(ende.substring(0, 2));grid[m][n].mmbis=Integer.parseInt(ende.substring(2, 4));}
							String bbegin=String.format("%03d", phbefore.begin);
							String bende=String.format("%03d", phbefore.ende);
							// Padded, so the previous day's values always have three digits or more.
							if (bbegin.length()>=3) {
								if (bbegin.length()==3) {grid[m][n].hhvonbefore=Integer.parseInt(bbegin.substring(0, 1));grid[m][n].mmvonbefore=Integer.parseInt(bbegin.substring(1, 3));}
								else {grid[m][n].hhvonbefore=Integer.parseInt(bbegin.substring(0, 2));grid[m][n].mmvonbefore=Integer.parseInt(bbegin.substring(2, 4));}
							}
							if (bende.length()>=3) {
								if (bende.length()==3) {grid[m][n].hhbisbefore=Integer.parseInt(bende.substring(0, 1));grid[m][n].mmbisbefore=Integer.parseInt(bende.substring(1, 3));}
								else {grid[m][n].hhbisbefore=Integer.parseInt(bende.substring(0, 2));grid[m][n].mmbisbefore=Integer.parseInt(bende.substring(2, 4));}
							}
						}
					}
				}
			}
			// The same grid is stored in the field and returned.
			return grid;
		} else return null;
	}

    /**
     * The rotation setting is re-read and the adapter rebuilt each time the activity returns to
     * the foreground, so both reflect the current preferences.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_sensor))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_landscape))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyPreferences.getRotation(this).equals(this.getString(R.string.rotation_portrait))) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        try {
			if (radioListe.isChecked()) {
				listEinheiten.setAdapter(new EinheitenAdapter(this, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
			}
			else listEinheiten.setAdapter(new DayViewAdapter(ctx, init(datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()), listEinheiten, datePick.getDayOfMonth(), datePick.getMonth(), datePick.getYear()));
        } catch (Exception e) {Log.e(getString(R.string.app_name),"EinheitenA - onResume "+e.getMessage());Toast.makeText(ctx, getString(R.string.toast_no_plans), Toast.LENGTH_SHORT).show();}
    }


}
