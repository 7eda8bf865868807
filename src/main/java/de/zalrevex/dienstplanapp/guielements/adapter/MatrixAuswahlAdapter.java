/*
 * Builds the grid cells for showing a duty plan for selection: seven bold weekday headers followed
 * by one MyGridAuswahlItem per phase of the active plan, with no marking of today. Both
 * constructors end with a JDplanLogik bound to a Dienststelle and build all views at once. getView
 * then returns the prebuilt view for each position.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** 
 * Datenquelle und Anpassung der Darstellung eines jeden Feldes des GridView Steuerelements
 * 
 * */
public class MatrixAuswahlAdapter extends BaseAdapter {
	private Context mContext;
	private JDplanLogik mLogik;
    private JDienststelle mDienststelle=null;
    private MyGridAuswahlItem items[];

    /**
     * Creates a separate JDplanLogik and sets dst on it before building, because buildArray reads
     * the plan only through mLogik.
     */
    public MatrixAuswahlAdapter(Context c, JDienststelle dst) {
        mContext = c;
        mDienststelle=dst;
        mLogik=new JDplanLogik(c);
        mLogik.setDienststelle(mDienststelle);
        items=buildArray();
    }

    /**
     * Reuses the given logic object and takes its current Dienststelle, so the cells show that
     * object's active plan.
     */
    public MatrixAuswahlAdapter(Context c, JDplanLogik logik) {
        mContext = c;
        mDienststelle=logik.getAktDienststelle();
        mLogik=logik;
        items=buildArray();
    }

    public int getCount() {
        // Gives 0 when buildArray met a null phase and returned null.
        return items==null? 0 : items.length;
    }

    public Object getItem(int position) {
        return items[position];
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	// Returns the prebuilt view for this position; convertView is not used.
    	return items[position];
    }

    private MyGridAuswahlItem[] buildArray()
    {
        int len= mLogik.getDienstplanLaenge()+7;
        MyGridAuswahlItem tmpItems[] = new MyGridAuswahlItem[len];
        tmpItems[0]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_mo1));
        tmpItems[1]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_di1));
        tmpItems[2]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_mi1));
        tmpItems[3]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_do1));
        tmpItems[4]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_fr1));
        tmpItems[5]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_sa1));
        tmpItems[6]=new MyGridAuswahlItem(this.mContext, mContext.getString(R.string.cal_so1));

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
        // Moves calStart back to the Monday on or before 1 January of the current year: a
        // Wednesday gives minusday -2.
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

        Define_Phase dpl[];
        // Cell n shows matrix entry n-7; the array is sized by getDplan().size().
        dpl=mLogik.getActiveDienstplan().getDienstplanMatrix().toArray(new Define_Phase[mLogik.getActiveDienstplan().getDplan().size()]);
        for (int n=7;n<len;n++)
        {
            tmpphase=dpl[n-7];
            // A null phase discards the whole array, so the grid shows nothing rather than part of
            // the plan.
            if (dpl[n-7]==null)
            {
                tmpItems=null;
                break;
            }
            tmpItems[n]=new MyGridAuswahlItem(this.mContext, tmpphase);

            calStart.add(Calendar.DATE, 1);
        }
        return tmpItems;
    }

}
