/*
 * Builds every row view of a day list once, in the constructor, from a two-dimensional JZeit
 * array. The first index is the row and the second is the column. Row 0 is a horizontal header of
 * vertical labels whose text and colors come from items[0]. Each later row n shows the hour n-1 as
 * "HH:00" next to a DayViewListItem. That item receives the whole array and its row index and
 * draws the columns itself. If the given date is today, the row for the current hour also gets the
 * current minute as a timeline. getView hands out the prebuilt rows, and getCount is the outer
 * array length.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.VerticalTextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DayViewAdapter extends BaseAdapter {

	/**
	 * Rows are the first index. Every row is drawn with its own length, but the header and widths
	 * use items[0].length.
	 */
	private JZeit[][] mItems = null;	//Items = Stunden
	private Context ctx = null;										
	private View[] rowViews = null;

	/**
	 * Konstruktor
	 * @param context	Context    	
	 * @param items JZeit 2 dim. SIZE 1 = Stundenanzahl, SIZE 2 = Dienststellenanzahl
	 * @param parent ListView
	 * @param day Tag
	 * @param mon Monat
	 * @param year Jahr
	 * @throws Exception Fehler
	 */
    public DayViewAdapter(Context context,
    		JZeit[][] items,
    		ViewGroup parent,
    		int day,
    		int mon,
    		int year) throws Exception {
    	// Null or empty input throws before any view is built. An empty items[0] gives a header
    	// with no labels and a width of 0, which is then raised to the display width.
    	if(items==null || items.length==0) {
    		throw new Exception("keine Dienststellen gewählt.");    		
    	}    	
        this.mItems = items;
    	this.ctx = context;
    	rowViews = new View[items.length];
    	
    	// Current time in the default zone. The comparison below uses Calendar.MONTH, so mon must
    	// be zero-based.
    	GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
    	cal.setTimeInMillis(System.currentTimeMillis());
    	
        LinearLayout lin = new LinearLayout(context);
        // Each column takes maxwidth plus a 5 px gap; for example, 3 columns with maxwidth 20 give
        // 75.
        int width = items[0].length*(DayViewListItem.maxwidth+5);
        android.view.Display display = ((android.view.WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int wddisplay = display.getWidth()-26;
        boolean rotated = false;
    	int rotation = display.getOrientation();
    	// Only ROTATION_90 counts as rotated. In that case the header keeps its column-based width
    	// instead of widening to the display.
    	if(rotation==Surface.ROTATION_90){
    		rotated = true;
        }
    	if(!rotated && width<wddisplay)
    		width = wddisplay;
        lin.setMinimumWidth(width);        
    	
    	// Row n stands for hour n-1, so 25 rows cover 00:00 to 23:00.
    	for(int n=0;n<items.length;n++){                           
    	  if(n>0){              	  
        	  LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);           	  
        	  // attachToRoot is false: the parent only supplies layout params, and the list adds
        	  // the row itself.
        	  View rowView = vi.inflate(R.layout.layout_list, parent, false);
              rowViews[n] =  rowView;         
              rowViews[n].setPadding(0, 0, 0, 0);
        	  TextView textView = (TextView) rowView.findViewById(R.id.list_item_alg_time_txt);          
              textView.setBackgroundColor(Color.GRAY);
        	  textView.setTextColor(Color.BLACK);
              textView.setGravity(Gravity.TOP | Gravity.RIGHT );                  
              // Hours below 10 are zero-padded; n=4 gives "03:00" and n=12 gives "11:00".
              if(n-1<10)
            	  textView.setText("0" + String.valueOf(n-1) +":00");  
              else
            	  textView.setText(String.valueOf(n-1) +":00");    
              textView.setMaxWidth(50);              
              textView.setTextSize(9);
              textView.setMinWidth(50);  
              textView.setMinimumWidth(50);	                
               	       
        	  
  			  DayViewListItem inhalt = (DayViewListItem) rowView.findViewById(R.id.list_line);                        
  			  // At 14:30 on the shown day, row 15 (hour 14) gets setMinute(30).
  			  if(cal.get(Calendar.DAY_OF_MONTH)==day && cal.get(Calendar.MONTH)==mon && cal.get(Calendar.YEAR)==year){  			    
  			    if(n-1 == cal.get(Calendar.HOUR_OF_DAY))
  			   	  inhalt.setMinute(cal.get(Calendar.MINUTE));
  			  } 
              inhalt.setBackgroundColor(Color.WHITE);                      
              inhalt.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
              inhalt.setData(mItems,n);
              // The 320 px height threshold matches DayViewListItem, which uses 25 instead of 60
              // for its maxheight.
              if(display.getHeight()<=320){
            	inhalt.setMinimumHeight(25);}
              else{
            	inhalt.setMinimumHeight(60);
              }          
    	  }  //ENDIF N>0
    	  else {    		    		  
    		// The header reuses the LinearLayout from above, so its minimum width is already set.
    		rowViews[n] =  lin;
  			if(display.getHeight()<=320){
  			  rowViews[n].setMinimumHeight(80);}
            else{
          	  rowViews[n].setMinimumHeight(130);
        	}
  			// The left padding of 50 aligns the labels with the 50 px hour column of the other
  			// rows.
  			lin.setPadding(50, 0, 0, 0);    		  
            // One params object is shared by all labels. Its 20 px width plus 5 px margin matches
            // the default column step of maxwidth+5.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(5, 2, 0, 0);               
            lin.setOrientation(LinearLayout.HORIZONTAL);
            for(int m=0;m<items[0].length;m++){
        	   VerticalTextView t = new VerticalTextView(ctx,null);
  	    	   t.setText(items[0][m].txt);
  	    	   t.setTextColor(items[0][m].color);
  	    	   t.setTextSize(10);
  	    	   t.setMaxLines(1);
  	    	   lin.addView(t, layoutParams);
            }
    	  } 
    	}        	    			                    
    }              
  

    /**
     * convertView is ignored, so rows are never recycled and each position keeps its own view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {      	    	
    	return rowViews[position];
    }
    
    public int getCount() {
        return mItems.length;
    }

    public Object getItem(int position) {
        return mItems[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    
}
