/*
 * Draws one hour row of shift columns onto its canvas. setData must run before the first draw,
 * because onDraw reads mItems[position]. For each column, onDraw classifies the JZeit against
 * aktHour as free, begin, work, end or begin-end, using today's and the previous day's start and
 * end times. It writes that type back into the shared object and paints a rectangle whose top and
 * bottom are minutes scaled to maxheight. Columns are maxwidth wide, start at stdoffset and step
 * maxwidth+5. After setMinute, a red line marks that minute across the whole row.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DayViewListItem extends LinearLayout {
		
	private JZeit[][] mItems = null;
	private int position = 0;	
    /**
     * These are public statics shared by every instance, and DayViewAdapter reads maxwidth for its
     * widths. Changing either value shifts all rows and the header.
     */
    public static int maxwidth = 20;    
    public static int stdoffset = 5;        
    private double minute = 0;
    /**
     * Row height in px, which also sets the minute scale: one minute is maxheight/60 px, so 1 px
     * at 60 and about 0.42 px at 25.
     */
    private int maxheight = 60;
    private boolean setTimeline = false;
    private Context mcontext;
    
    public DayViewListItem(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundColor(Color.WHITE);
        mcontext = context;

        android.view.Display display = ((android.view.WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display.getHeight()<=320){
        	this.maxheight = 25;}

    }   
    /**
     * Daten setzen
     * @param items Items (Zeit)
     * @param pos Position für diese Liste
     */
    public void setData(JZeit[][] items, int pos){
    	this.mItems = items;
    	this.position = pos;    	
    	// Same width rule as DayViewAdapter but without the rotation check, so a row is always at
    	// least the display width less 26.
    	int width = items[0].length*(maxwidth+5);
        android.view.Display display = ((android.view.WindowManager)mcontext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int wddisplay = display.getWidth()-26;        
        if(width<wddisplay)
        	width = wddisplay;        
        this.setMinimumWidth(width);        
    	this.setMinimumHeight(maxheight);          	    
    }
   
    /** 
     * Zeitlinie(roter Strich)additiv
     * @param min Minuten
     */
    public void setMinute(int min) {
    	// Stored in pixels right away. With maxheight 60, min 45 gives 45.0; with maxheight 25 it
    	// gives 18.75, drawn at y=18.
    	this.minute = ((this.maxheight/60.0)*min);
    	this.setTimeline = true;
	}
 
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);        
        Paint p = new Paint();
        p.setAntiAlias(true);
        //STARTOFFSET        
     	int offset = stdoffset; 
     	
     	// offset advances for every column, free ones included, so columns stay under their header
     	// labels.
     	for(int n=0;n<mItems[position].length;n++){     		
    	   p.setColor(mItems[position][n].color);
    	   
    	   /*****DAY_OFF_POINT***************************/
    	   int stundeObjvon = mItems[position][n].hhvon;
    	   int stundeObjbis = mItems[position][n].hhbis;
    	   int minuteObjvon = mItems[position][n].mmvon;
    	   int minuteObjbis = mItems[position][n].mmbis;
    	   int stundeObjvonbefore = mItems[position][n].hhvonbefore;    	   
    	   int stundeObjbisbefore = mItems[position][n].hhbisbefore;

    	   // FREI is kept as it is and painted white. None of the drawing branches below match it,
    	   // so nothing else is drawn for it.
    	   if(mItems[position][n].type==JZeit.TYPE_FREI) {
    		   Rect rect = new Rect(offset+0,0,maxwidth+offset,this.maxheight); //frei       		   
    		   p.setColor(Color.WHITE);
    		   canvas.drawRect(rect, p);
    	   }      	     	  
    	   /*****DAY_OFF_POINT***************************/
    	   else{
    		   //START
    		   int aktuelleStunde = mItems[position][n].aktHour;
        	   // The type is recomputed from aktHour on every draw and written back into the
        	   // shared JZeit object.
        	   // A shift that starts and ends within this hour is one begin-end block.
        	   if(aktuelleStunde==stundeObjvon && stundeObjvon==stundeObjbis && minuteObjvon<minuteObjbis){
        		   mItems[position][n].type = JZeit.TYPE_BEGIN_END;
        	   }
        	   else if(aktuelleStunde==stundeObjvon){
        		   // The shift starts in this hour but does not also end later in it, as with
        		   // 22:00-06:00 at hour 22. It is filled from mmvon down to the bottom.
        		   mItems[position][n].type = JZeit.TYPE_BEGIN; 
        	   } 
        	   else if(aktuelleStunde>stundeObjvon){
        		 // Same-day shift, for example 08:15-16:45: hour 12 is WORK, 16 is END and 17 is
        		 // FREI. When start and end are the exact same time, hours after it stay WORK.
        		 if(stundeObjvon<=stundeObjbis){            		        		            		        		 
        			 if(aktuelleStunde<stundeObjbis){
        				 mItems[position][n].type = JZeit.TYPE_WORK;  			 
        			 }else if(aktuelleStunde>stundeObjbis){
        				 if(stundeObjbis==stundeObjvon && minuteObjvon==minuteObjbis){
        					 	mItems[position][n].type = JZeit.TYPE_WORK;
        				 }else{ 
        					 	mItems[position][n].type = JZeit.TYPE_FREI;
        				 } 
        			 } else {
        				 mItems[position][n].type = JZeit.TYPE_END;
        			 }
        		 }else if(stundeObjvon>stundeObjbis){ //ÜBERNACHT ENDE     		            		                		        		            		        		           		            		
        			 if(aktuelleStunde>stundeObjbis){ 
        				 mItems[position][n].type = JZeit.TYPE_WORK;
        			 }else if(aktuelleStunde==stundeObjbis){
        				 mItems[position][n].type = JZeit.TYPE_END;
        			 } else {
        				 mItems[position][n].type = JZeit.TYPE_FREI;
        			 }            		        		                                                     
        		 }           		            		        		            		    		           		            		
        	   }
        	   else if(aktuelleStunde<stundeObjvon){
            	   // Before today's start, a previous-day shift with equal start and end hours runs
            	   // until its end hour, unless it ended within that hour on its own day (start
            	   // minute before end minute). Position 1, hour 00:00, never gets an end.
            	   boolean uebernachtBefore = stundeObjvonbefore==stundeObjbisbefore && mItems[position][n].mmvonbefore>=mItems[position][n].mmbisbefore;
            	   // Example: a previous-day shift of 14:00-14:00, with today's start later. Hours
            	   // 0 to 13 are WORK and hour 14 is END.
            	   if(uebernachtBefore && aktuelleStunde<stundeObjbisbefore){
            		   mItems[position][n].type = JZeit.TYPE_WORK;
            	   }else if(uebernachtBefore && aktuelleStunde==stundeObjbisbefore && position!=1){            		   
            		   mItems[position][n].type = JZeit.TYPE_END;
            	   }else {            		   
            		   mItems[position][n].type = JZeit.TYPE_FREI;
            	   }                   	      		   
        	   }
        	   
        	   //Prüfe auf Vorabendvorlaufzeit (>24Uhr)
        	   if(stundeObjvonbefore>stundeObjbisbefore){        		   
        		   // This runs after the classification above and overrides it. After a
        		   // previous-day shift of 22:00-06:00, hours 0-5 are WORK and hour 6 is END,
        		   // whatever today's shift gave.
        		   if(aktuelleStunde<stundeObjbisbefore){            			   
        			   mItems[position][n].type = JZeit.TYPE_WORK;               			   
        		   }else if(aktuelleStunde==stundeObjbisbefore){            			   
        			   mItems[position][n].type = JZeit.TYPE_END;        			    
        		   } 
        	   }
    	   } 
    	   	   	   	    	 
    	   //NORMALDIENST
    	   if(mItems[position][n].type==JZeit.TYPE_BEGIN){    		
    		   // BEGIN fills from the start minute to the bottom; with maxheight 60, mmvon 30
    		   // spans y=30 to 60.
    		   Rect rect = new Rect( offset+0  //links
					  ,(int)((this.maxheight/60.0)*minuteObjvon)   //oben
					  ,maxwidth+offset            //rechts       		   
					  , this.maxheight);  //unten
    		   canvas.drawRect(rect, p);
    	   }
    	   //ENDDIENST ODER FREI       	  
    	   else if(mItems[position][n].type==JZeit.TYPE_END){            		    		   		  
     		  // END fills from the top to the end minute; mmbis 15 with maxheight 25 gives a
     		  // bottom of (int)6.25 = 6.
     		  Rect rect = new Rect( offset+0  //links
 					 ,0  //oben
 					 ,maxwidth+offset //rechts       		   
 					 ,(int)((this.maxheight/60.0)*minuteObjbis));  //unten
      		  canvas.drawRect(rect, p);        		  
    	   }
    	   //EIN TAG
    	   else if(mItems[position][n].type==JZeit.TYPE_BEGIN_END){           		  
     		  // A block within this hour, from the start to the end minute, drawn with rounded
     		  // corners of radius 10.
     		  Rect rect = new Rect( offset+0  //links
 					 ,(int)((this.maxheight/60.0)*minuteObjvon)  //oben
 					 ,maxwidth+offset //rechts       		   
 					 ,(int)((this.maxheight/60.0)*minuteObjbis));  //unten
      		  RectF  rectF  =  new  RectF(rect);
      		  canvas.drawRoundRect(rectF, 10, 10, p);
    	   }
    	   else if(mItems[position][n].type==JZeit.TYPE_WORK){            		        	            		           		      		   
    		   // WORK fills the full hour height.
    		   Rect rect = new Rect( offset+0  //links
					  ,0  //oben
					  ,maxwidth+offset //rechts       		   
					  ,this.maxheight);  //unten	    		   
	    		   canvas.drawRect(rect, p);
		   }
    	   // This step matches the width sums in setData and DayViewAdapter.
    	   offset += maxwidth+5;
    	}    
        // Drawn after the columns, so the line lies on top of them, from x=0 to the view's width.
        if(this.setTimeline){
            Paint  pp  =  new  Paint ( Paint . ANTI_ALIAS_FLAG );    		
            pp.setColor(Color.RED);    		
            pp.setStyle(Paint.Style.FILL_AND_STROKE);
            // Stroke width is 3 divided by density, for example 1.5 at density 2.
            pp.setStrokeWidth(3/this.getResources().getDisplayMetrics().density);	
            canvas. drawLine ( 0, (int)minute , this . getWidth (), (int)minute , pp );            
        }            	    	
    }

    

}
