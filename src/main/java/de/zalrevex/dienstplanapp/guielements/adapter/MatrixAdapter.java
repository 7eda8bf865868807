/*
 * Builds, once in the constructor, every cell view of a duty-plan grid and hands these prebuilt
 * views to the grid through the BaseAdapter methods. The first seven cells are weekday headers,
 * followed by one MyGridItem per phase of the active plan. The cell whose phase position equals
 * today's phase is drawn red on yellow, and the other days of today's week are tinted yellow with
 * black text. When the own-duties preference is on, findEigenDienst looks up each cell's date
 * among the calendar events, and a matching title replaces the cell text. Any failure while
 * building becomes a single Exception from the constructor carrying details of the current plan,
 * so a constructed adapter always holds a non-null array.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** 
 * Datenquelle und Anpassung der Darstellung eines jeden Feldes des GridView Steuerelements
 * 
 * */
public class MatrixAdapter extends BaseAdapter {
	private Context mContext;
    private JDplanLogik mLogik;
    /**
     * Prebuilt cell views: indexes 0 to 6 are the weekday headers, and index 7 + k shows entry k
     * of the plan matrix; only the constructor fills it.
     */
    private MyGridItem items[];

    /**
     * Calls buildArray and throws rather than leave the adapter empty if that throws or returns
     * null. With a null logic object only the caught message is reported; otherwise the plan
     * length and the active Dienststelle's name, start day, file and plan are appended.
     */
    public MatrixAdapter(Context c,JDplanLogik logik) throws Exception {
        mContext = c;
        mLogik=logik;
        String errstr="";
        try
        {
        	items=buildArray();
        }
        catch(Exception e)
        {
        	items=null;
        	errstr+=e.getLocalizedMessage();
        }
        
        // items is null either after a caught exception or when buildArray found mLogik null,
        // logged it and returned null.
        if (items==null)
        {
            if (mLogik==null)
            	throw new Exception("error (items==null && mLogik==null errstr="+errstr+")");
            
            errstr+="\n dplanlen="+String.valueOf(mLogik.getDienstplanLaenge());
            errstr+="\n aktDst="+mLogik.getAktDienststelle().getDienststellenName();
            errstr+="\n aktDst (start)="+String.valueOf(mLogik.getAktDienststelle().getStartTag());
            errstr+="\n aktDst (planfile)="+mLogik.getAktDienststelle().getFile();
            errstr+="\n aktDst (plan)="+mLogik.getAktDienststelle().getPlan().toString();
            throw new Exception("error (items==null "+errstr+")");
        }
        
    }
    
    public int getCount() {
        // Gives 0 for a null array, although the constructor never completes with one.
        return items==null? 0 : items.length;
    }

    public Object getItem(int position) {
        return items[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Returns the view built in buildArray for this position and ignores convertView, so views are
     * never recycled and each position keeps its own colours and text.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	

    	return items[position];
    }

	/**
	 * Baut die Matrix mit den Dienststelleninformationen auf.
	 * Jeder Eintrag wird in Array-Position als MyGridItem abgelegt.
	 *
	 * @throws Exception
	 */
	private MyGridItem[] buildArray() throws Exception
    {
    	// Holds the plan position of the first cell that matches today's phase; it later anchors
    	// the dates of the own-duty lookup and stays -1 if no cell matched.
    	int merkeposRed=-1;
    	if (mLogik!=null)
    	{
	        // Seven header cells plus one cell per plan day; a plan of 28 days gives 35 cells.
	        int len= (mLogik.getDienstplanLaenge()+7);
	        MyGridItem tmpItems[] = new MyGridItem[len];
	        tmpItems[0]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_mo1));
	        tmpItems[1]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_di1));
	        tmpItems[2]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_mi1));
	        tmpItems[3]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_do1));
	        tmpItems[4]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_fr1));
	        tmpItems[5]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_sa1));
	        tmpItems[6]=new MyGridItem(this.mContext, mContext.getString(R.string.cal_so1));
	
	        // Styles only the header cells: white, bold, size 18.
	        for (int n=0;n<7;n++)
	        {
	            tmpItems[n].getTextView().setTextColor(Color.WHITE);
	            tmpItems[n].getTextView().setTextSize(18);
	            tmpItems[n].getTextView().setTypeface(null, Typeface.BOLD);
	        }
	
	        Define_Phase tmpphase;
	        GregorianCalendar calStart=new GregorianCalendar(TimeZone.getDefault());
	        GregorianCalendar calDate=new GregorianCalendar(TimeZone.getDefault());
	        calDate.setTimeInMillis(System.currentTimeMillis());
	        int year=calDate.get(Calendar.YEAR);
	        calStart.set(year, Calendar.JANUARY, 1, 0, 0, 0); //Jahr,Monat (0-11),Tag,Stunde,Minute,Sekunde
	        int minusday=0;
	        // calStart is moved back from 1 January of the current year to the Monday on or before
	        // it: if 1 January is a Thursday, minusday is -3; if it is a Sunday, -6.
	        int weekday=calStart.get(Calendar.DAY_OF_WEEK);
	        switch (weekday)
	        {
	            case Calendar.SUNDAY:minusday=-6; break;
	            case Calendar.MONDAY:minusday=0; break;
	            case Calendar.TUESDAY:minusday=-1; break;
	            case Calendar.WEDNESDAY:minusday=-2; break;
	            case Calendar.THURSDAY:minusday=-3; break;
	            case Calendar.FRIDAY:minusday=-4; break;
	            case Calendar.SATURDAY:minusday=-5; break;
	        }
	        calStart.add(Calendar.DATE, minusday);
	
	        calDate.setTimeInMillis(System.currentTimeMillis());
	
	        //Phase des heutigen Tages ermitteln
	        Define_Phase tph=mLogik.getPhaseOfDate(calDate.get(Calendar.DAY_OF_MONTH), calDate.get(Calendar.MONTH), calDate.get(Calendar.YEAR));
	        // pos is today's position in the plan cycle, and every cell whose phase carries the
	        // same posInDplan is marked as today.
	        int pos=0;
	        if (tph!=null)
	            pos=tph.posInDplan;
	        else
	            throw new Exception("MatrixAdapter - buildArray tph=null");
	
	        // When colorWeek is 0 or more, it is the number of cells after today's cell that still
	        // get tinted; the Monday case uses posdayworker and posdaymonday instead.
	        int colorWeek=-1;
	        int posdayworker=0;
	        boolean posdaymonday=false;
	        Define_Phase dpl[];
	        // The matrix is copied into an array sized by getDplan().size(), and cell n reads
	        // entry n-7, so that array must hold at least getDienstplanLaenge() entries.
	        dpl=mLogik.getActiveDienstplan().getDienstplanMatrix().toArray(new Define_Phase[mLogik.getActiveDienstplan().getDplan().size()]);
	        for (int n=7;n<len;n++)
	        {
	            tmpphase=dpl[n-7];
	            // A null phase stops the build with an exception, which the constructor wraps in
	            // its diagnostic Exception.
	            if (dpl[n-7]==null) throw new Exception("MatrixAdapter - buildArray dpl[n-7]=null");
	            try{
	            	tmpItems[n]=new MyGridItem(this.mContext,tmpphase);
	            }catch(Exception e)
	            {
	            	throw new Exception("MatrixAdapter - buildArray "+e.getMessage());
	            }
	
	            // Monday case: once today's cell has set posdayworker to 6, each of the next six
	            // cells is tinted yellow with black text while the counter runs down.
	            if (posdaymonday)
	            {
	                if (posdayworker>0)
	                {
	                    tmpItems[n].setBackgroundColor(Color.YELLOW);
	                    tmpItems[n].getTextView().setTextColor(Color.BLACK);
	                    posdayworker--;
	                }
	            }
	            // saveRed stops the colorWeek step below from overwriting today's red text with
	            // black on the same cell.
	            boolean saveRed=false;
	            if (pos==tmpphase.posInDplan)
	            {
	                // aktuellen Tag speichern, um Eigene Dienste anzuzeigen
	                if (merkeposRed==-1) merkeposRed=pos;
	
	                tmpItems[n].getTextView().setTextColor(Color.RED);
	                tmpItems[n].setBackgroundColor(Color.YELLOW);
	                saveRed=true;
	                // bereits vergangene Tage der aktuellen Woche markieren
	                switch (calDate.get(Calendar.DAY_OF_WEEK))
	                {
	                    // For a weekday k days after Monday, the k preceding cells are tinted and
	                    // colorWeek is set to 6-k, the days left until Sunday: on a Tuesday one
	                    // cell back is tinted and colorWeek becomes 5.
	                    case Calendar.TUESDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=5;
	                    } break;
	                    case Calendar.WEDNESDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-2].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-2].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=4;
	                    } break;
	                    case Calendar.THURSDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-2].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-3].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-2].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-3].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=3;
	                    } break;
	                    case Calendar.FRIDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-2].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-3].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-4].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-2].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-3].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-4].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=2;
	                    } break;
	                    case Calendar.SATURDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-2].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-3].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-4].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-5].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-2].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-3].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-4].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-5].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=1;
	                    } break;
	                    case Calendar.SUNDAY:{
	                        tmpItems[n-1].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-2].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-3].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-4].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-5].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-6].setBackgroundColor(Color.YELLOW);
	                        tmpItems[n-1].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-2].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-3].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-4].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-5].getTextView().setTextColor(Color.BLACK);
	                        tmpItems[n-6].getTextView().setTextColor(Color.BLACK);
	                        colorWeek=0;
	                    } break;
	                    // On a Monday nothing in today's week precedes it, so posdayworker makes
	                    // the block above tint the six following cells on the next iterations.
	                    case Calendar.MONDAY:{
	                        posdayworker=6;
	                        posdaymonday=true;
	                    } break;
	                }
	            }
	            // This already runs on today's cell. On a Tuesday, colorWeek 5 drops to 4 here,
	            // and cells n+1 to n+5 are then tinted while it counts down to -1, covering
	            // Wednesday to Sunday; on a Sunday, colorWeek 0 tints only today's cell.
	            if (colorWeek>=0)
	            {
	                colorWeek--;
	                tmpItems[n].setBackgroundColor(Color.YELLOW);
	                if (!saveRed) tmpItems[n].getTextView().setTextColor(Color.BLACK);
	            }
	            calStart.add(Calendar.DATE, 1);
	        }
	
	        if (MyPreferences.getEigeneDienstePlan(mContext)) {
	            // eigene Dienste aus dem Kalender in die Matrix eintragen
	            ArrayList<Events> list=JCalendar.readEvents(this.mContext, MyPreferences.getCalenderID(this.mContext), false);
	            calDate.setTimeInMillis(System.currentTimeMillis());
	            // Moves back merkeposRed days so that cell 7 + k gets the date of plan position k
	            // in the current cycle; with merkeposRed 10, cell 7 is today minus 10 days and
	            // cell 17 is today. If no cell matched, merkeposRed is -1 and cell 7 maps to
	            // tomorrow.
	            calDate.add(Calendar.DATE,-merkeposRed);
	            String eigenDienst = null;
	            for (int n = 7; n < tmpItems.length; n++) {
	                eigenDienst=findEigenDienst(list,calDate.getTimeInMillis());
	                calDate.add(Calendar.DATE,1);
	                // A found title replaces the phase text of that cell; cells without a match
	                // keep their text.
	                if (eigenDienst!=null) tmpItems[n].getTextView().setText(eigenDienst);
	            }
	        }

	
	        return tmpItems;
        }
    	else 
    	{
    		// Only logged here; the null return makes the constructor throw.
    		Log.e(mContext.getString(R.string.app_name), "MatrixAdapter - buildArray mLogik=null");
    		return null;
    	}
    	

    }

    /** Suche Eigenen Termin für das angegebene Datum
	 * @param list Liste mit Kalendereinträgen
	 * @param time Zeitpunkt an dem im Kalender nach vorhandenem Termin gesucht werden soll
	 * @return Name des gefundenen Termins, sonst null
	 */
	private String findEigenDienst(ArrayList<Events> list,long time) {
        // Returns the title of the first event, in list order, that falls on the same local day as
        // time and whose title equals, ignoring case, the name of a stored own appointment. The
        // event's own spelling is returned, and null means no match.
        if (list!=null)
        {
            // The stored appointment list is read from the preferences on every call, which is
            // once per grid cell.
            ArrayList<JEigenTermin> listEigen= MyPreferences.getEigeneTermineList(this.mContext);
            GregorianCalendar c1=new GregorianCalendar(TimeZone.getDefault());
            GregorianCalendar c2=new GregorianCalendar(TimeZone.getDefault());
            int n=0;
            while (n<list.size())
            {
                // Days are compared by day, month and year in the default time zone, so the time
                // of day of either value plays no part.
                c1.setTimeInMillis(time);
                c2.setTimeInMillis(list.get(n).dtstart);

                if (c1.get(Calendar.DAY_OF_MONTH)==c2.get(Calendar.DAY_OF_MONTH) &&
                    c1.get(Calendar.MONTH)==c2.get(Calendar.MONTH) &&
                    c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR))
                {
                    // Without stored appointments, the first event found on that day ends the
                    // search with null.
                    if (listEigen!=null)
                    {
                        for (int m=0;m<listEigen.size();m++)
                        {
                            // Events or appointments without a name never match.
                            if (list.get(n).title!=null && listEigen.get(m).name!=null)
                        	if (list.get(n).title.equalsIgnoreCase(listEigen.get(m).name))
                                {
                                    return  list.get(n).title;
                                }
                        }
                    }
                    else return  null;
                }

                n++;
            }
            return null;
        }
        else return null;
    }

}
