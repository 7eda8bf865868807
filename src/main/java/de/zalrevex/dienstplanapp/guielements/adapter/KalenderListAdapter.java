/*
 * Builds a list view of a month with one prebuilt item per day, starting at the 1st of the month
 * that holds mAktTime. Each item gets the plan logic's shift for that date, a today flag, a
 * free-shift flag and the events of the configured calendar, plus those of every other calendar
 * when that preference is set. The first build creates the items, and builds from refresh update
 * them in place through setDay.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class KalenderListAdapter extends KalenderAdapterBase implements IKalenderAdapter 
{

	public KalenderListAdapter(Context c,JDienststelle dst,long time, ArrayList<BDAYOBJ> bdays, KalenderA ui) {
		super(c, dst, time, bdays, ui);
	}
	
	public void refresh(long time, JDienststelle dst) {
		// super.refresh sets the new time and station first, so the rebuild reads the new month;
		// notifyDataSetChanged then redraws the list.
		super.refresh(time, dst);
		items = buildArray();
		this.notifyDataSetChanged(); 
	}

	public MyKalenderBaseItem[] buildArray() {
		GregorianCalendar calDate = new GregorianCalendar(TimeZone.getDefault());
		calDate.setTimeInMillis(mAktTime);
		MyKalenderBaseItem tmpItems[] = null;
		
		if (items == null)
		{
			// getMaximum gives the largest day number of any month, 31 in the Gregorian calendar,
			// so the list always has 31 items. In shorter months the last items run into the next
			// month: April 1 to 30, then May 1.
			tmpItems = new MyKalenderListItem[calDate.getMaximum(GregorianCalendar.DAY_OF_MONTH)];
		}
		else
		{
			tmpItems = items;
		}
	
		calDate.set(GregorianCalendar.DAY_OF_MONTH,1);
		// Events of the configured calendar come first, and with all calendars shown, the others'
		// events are appended. list is created before the first append if the first read gave
		// null, and it stays null when no calendar yields events.
		ArrayList<Events> list = JCalendar.readEvents(mContext,MyPreferences.getCalenderID(mContext),false);
		if (MyPreferences.getShowAllCalendars(mContext)) {
			ArrayList<Calendar> listcal = JCalendar.getCalendars(mContext);
			if ((listcal != null) && (listcal.size()>0)) {
				for (int n=0;n<listcal.size(); n++) {
					if (listcal.get(n)._id != MyPreferences.getCalenderID(mContext)) {
						ArrayList<Events> listevents = JCalendar.readEvents(mContext,listcal.get(n)._id,false);
						if ((listevents != null) && (listevents.size() > 0)) {
							for (int m=0;m<listevents.size();m++) {
								if (list==null) {
									list = new ArrayList<Events>();
								}
								list.add(listevents.get(m));
							}
						}
					}
				}
			}
		}
		for (int n=0;n<tmpItems.length;n++)
		{
			// MONTH is passed 0-based, as Calendar holds it.
			Define_Phase ph = mLogik.getPhaseOfDate(calDate.get(GregorianCalendar.DAY_OF_MONTH),calDate.get(GregorianCalendar.MONTH),calDate.get(GregorianCalendar.YEAR));
			boolean isaktDay = false;
			GregorianCalendar calAkt = new GregorianCalendar(TimeZone.getDefault());
			calAkt.setTimeInMillis(System.currentTimeMillis());
			if ((calAkt.get(GregorianCalendar.DAY_OF_MONTH)==calDate.get(GregorianCalendar.DAY_OF_MONTH)) && 
				    (calAkt.get(GregorianCalendar.MONTH)==calDate.get(GregorianCalendar.MONTH)) && 
				    (calAkt.get(GregorianCalendar.YEAR)==calDate.get(GregorianCalendar.YEAR))) {
				isaktDay = true;
			}
			boolean freeshift=false;
			// Both begin and ende at 0 mark a free shift.
			if ((ph.begin==0) && (ph.ende==0)) {
				freeshift = true;
			}
			if (items==null){
				// The othermonth argument is always false here, so no list item is marked as
				// outside the month.
				tmpItems[n] = new MyKalenderListItem(mContext,calDate.get(GregorianCalendar.DAY_OF_MONTH),ph.name,isaktDay,calDate.getTimeInMillis(),false,list,mBdays,mUI,freeshift);
			}
			else {
				((MyKalenderListItem)tmpItems[n]).setDay(calDate.get(GregorianCalendar.DAY_OF_MONTH),ph.name,isaktDay,calDate.getTimeInMillis(),false,list,mBdays,mUI,freeshift);
			}
			// Each item advances the date by one day, crossing into the next month when the loop
			// runs past the month's end.
			calDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}
		
		return tmpItems;
	}

}
