/*
 * Builds one row per BDAYOBJ up front. Each row shows the name, the age in whole years at time,
 * and the small picture. Tapping the picture opens a dialog with the large picture, or the small
 * one if there is no large one. diffYears parses the dd.MM.yyyy date and counts completed years.
 * getView returns the prebuilt rows, and getCount reads the list's current size.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class GebiListAdapter extends BaseAdapter {
	
	private ArrayList<BDAYOBJ> mItems = null;

	private Context ctx = null;		
	private View[] rowViews = null;
		
	public GebiListAdapter(Context context,
			ArrayList<BDAYOBJ> items,
			long time,
			ViewGroup parent) {
    	this.mItems = items;
    	this.ctx = context;
    	// rowViews is sized once here while getCount reads mItems.size(). If the list grows
    	// afterwards, getView fails on the new positions.
    	rowViews = new View[items.size()];
    	for(int n=0;n<items.size();n++){
        	  // The listener reads items by this index at click time, so it shows the entry at
        	  // that index at that moment.
        	  final int counter = n;
        	  LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);           	  
    		  View rowView = vi.inflate(R.layout.gebilayout_list, parent, false);    		          	       					    		
    		  rowView.setMinimumHeight(100); 
    		  rowView.setBackgroundColor(Color.WHITE);
    		  rowViews[n] =  rowView;
        	 		
    		  TextView textView = (TextView) rowView.findViewById(R.id.list_gebi_name);          
    		  textView.setTextSize(20f);
    		  textView.setBackgroundColor(Color.WHITE);
    		  textView.setTextColor(Color.BLACK);    		         
    		  // Shows the name and the age in whole years relative to time.
    		  textView.setText(items.get(n).name + "\n(" + diffYears(items.get(n).bday, time) + ". " + ctx.getString(R.string.message_birthday) + ")");
    		          			            			        		    		         			        		    		  
    		  ImageView pic = (ImageView) rowView.findViewById(R.id.list_gebi_img);
    		  pic.setImageBitmap(items.get(n).pic);
              pic.setMinimumHeight(100);
              pic.setMinimumWidth(100);                                                       
              // Each tap builds and shows a new dialog.
              pic.setOnClickListener(new View.OnClickListener() {
            	       					
					public void onClick(View v) {											  				
				  	  	 AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						 builder.setTitle(items.get(counter).name);											  					
						 builder.setIcon(R.drawable.icon);		            		                 				
						 builder.setCancelable(true);
						 ImageView viewdetail = new ImageView(ctx);
						 // Falls back to the small picture when picbig is null.
						 if(items.get(counter).picbig!=null){
							 viewdetail.setImageBitmap(items.get(counter).picbig);
						 }else{
							 viewdetail.setImageBitmap(items.get(counter).pic);
						 }
						 builder.setView(viewdetail);
						 builder.setNegativeButton(ctx.getString(R.string.btn_close), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {											
									// Cancel closes the dialog; it stays cancelable by the back
									// key as well.
									dialog.cancel();          												
								}
						  });
						  AlertDialog alert = builder.create();
						  alert.show();
				       }
                      
                      }); 
               
    
    	   }
    }
   
    private int diffYears(String date, long time) {
    	// SimpleDateFormat is lenient by default, so 31.02.2000 parses as 2 March. An unparsable
    	// string is logged, and the method returns 0.
    	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    	GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
    	cal.setTimeInMillis(time);        
    	// Reset to midnight, so a birthday that falls on the reference day counts as reached: geb
    	// then equals cal and is not after it.
    	cal.set(Calendar.HOUR_OF_DAY,0); //Reset
    	cal.set(Calendar.MINUTE,0);
    	cal.set(Calendar.SECOND,0);
    	cal.set(Calendar.MILLISECOND,0);     	
    	Date datum = null;
    	try {
			datum = df.parse(date);
		} catch (ParseException e) {
			Log.e(ctx.getString(R.string.app_name),"GebiListAdapter - diffYears: " + e.getMessage());			
		}
		if(datum==null)
			return 0;
		GregorianCalendar geb = new GregorianCalendar(TimeZone.getDefault());
		geb.setTime(datum);
		// The difference of the years, less one while that year's birthday is still ahead.
		int jahre = cal.get(Calendar.YEAR) - geb.get(Calendar.YEAR);
		// Born 15.08.1990 with a time of 10.03.2024 gives 34. The date moves to 15.08.2024, which
		// is after, so the result is 33.
		geb.add(Calendar.YEAR, jahre);
		if (geb.after(cal))
			jahre--;
		return jahre;
	}

	/**
	 * convertView is ignored; every position returns its prebuilt row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {      	    	
    	return rowViews[position];
    }
    
    public int getCount() {
        return mItems.size();
    }
    
    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

}
