/*
 * Builds a month view as a grid of 7 rows by 8 columns. The first row holds weekday names; each of
 * the six week rows starts with a week number and continues Monday to Sunday. buildArray steps
 * back from the 1st to the Monday of its week and walks 42 days forward. Each day cell gets the
 * plan logic's shift, a today flag, a flag for days outside the shown month, and the merged
 * calendar events. The first build creates the cells, and refresh rewrites them in place through
 * setWeek and setDay.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class KalenderAdapter extends KalenderAdapterBase implements IKalenderAdapter {
	private Context ctx;
	/**
	 * Cell height, handed to every week and day cell and replaced on each refresh.
	 */
	private int mheight;

	public KalenderAdapter(Context c,JDienststelle dst,long time, int height, ArrayList<BDAYOBJ> bdays, KalenderA ui)  {
		super(c, dst, time, bdays, ui);
		ctx = c;
		mheight = height;
	}

	public MyKalenderBaseItem[] buildArray() {
		MyKalenderBaseItem tmpItems[] = null;
		
		// Only the first build creates cells, header row included. Later builds rewrite the
		// existing ones, which must be the MyKalenderItem cells made here.
		if (items == null)
		{
			tmpItems = new MyKalenderItem[56];
			// Cell 0, above the week-number column, uses the same constructor as the week cells
			// with 0 as its number.
			tmpItems[0] = new MyKalenderItem(mContext, 0, mheight);
			tmpItems[1] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_mo1));
			tmpItems[2] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_di1));
			tmpItems[3] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_mi1));
			tmpItems[4] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_do1));
			tmpItems[5] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_fr1));
			tmpItems[6] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_sa1));
			tmpItems[7] = new MyKalenderItem(mContext, ctx.getString(R.string.cal_so1));
		}
		else
		{
			tmpItems = items;
		}
		GregorianCalendar calDate = new GregorianCalendar(TimeZone.getDefault());
		calDate.setTimeInMillis(mAktTime);
		calDate.set(GregorianCalendar.DAY_OF_MONTH,1);
		int minusday = 0;
		boolean othermonth = true;
		// minusday moves back from the 1st to the Monday of its week; a month starting on a
		// Thursday starts the grid 3 days earlier. Only a Monday start clears othermonth, because
		// the first cell is then already in this month.
		switch (calDate.get(GregorianCalendar.DAY_OF_WEEK)) {
		case GregorianCalendar.SUNDAY:
			minusday = -6;
			break;
		case GregorianCalendar.MONDAY:
			minusday = 0;
			othermonth = false;
			break;
		case GregorianCalendar.TUESDAY:
			minusday = -1;
			break;
		case GregorianCalendar.WEDNESDAY:
			minusday = -2;
			break;
		case GregorianCalendar.THURSDAY:
			minusday = -3;
			break;
		case GregorianCalendar.FRIDAY:
			minusday = -4;
			break;
		case GregorianCalendar.SATURDAY:
			minusday = -5;
			break;	
		}
		calDate.add(GregorianCalendar.DAY_OF_MONTH, minusday);
		int m=0;
		// Events of the configured calendar come first. With all calendars shown, each other
		// calendar's events are appended, and list is created if the first read gave null. list
		// stays null when no calendar yields events.
		ArrayList<Events> list = JCalendar.readEvents(mContext,MyPreferences.getCalenderID(mContext),false);
		if (MyPreferences.getShowAllCalendars(mContext)) {
			ArrayList<Calendar> listcal = JCalendar.getCalendars(mContext);
			if (listcal != null) {
				if (listcal.size()>0) {
					for 	(int n=0;n<listcal.size(); n++) {
						if (listcal.get(n)._id != MyPreferences.getCalenderID(mContext)) {
							ArrayList<Events> listevents = JCalendar.readEvents(mContext,listcal.get(n)._id,false);
							if (listevents != null) {
								if (listevents.size() > 0) {
									if (list==null) {
										list = new ArrayList<Events>();
									}
									for (m=0;m<listevents.size();m++) {
										list.add(listevents.get(m));
									}
								}
							}
						}
					}	
				}
			}
		}

		boolean changed=false;
		for (int n=8;n<tmpItems.length;n++) {
			// Column 0 of each row shows the week number of that row's Monday, under the default
			// locale's week rules; calDate is not advanced here.
			if ((n%8)==0) {
				if (items==null) {
					tmpItems[n] = new MyKalenderItem(mContext, calDate.get(GregorianCalendar.WEEK_OF_YEAR),mheight);
				}
				else {
					((MyKalenderItem)tmpItems[n]).setWeek(calDate.get(GregorianCalendar.WEEK_OF_YEAR),mheight);
				}
			}
			else {
				// MONTH is passed 0-based, as Calendar holds it.
				Define_Phase ph = mLogik.getPhaseOfDate(calDate.get(GregorianCalendar.DAY_OF_MONTH),calDate.get(GregorianCalendar.MONTH),calDate.get(GregorianCalendar.YEAR));
				boolean isaktDay = false;
				GregorianCalendar calAkt = new GregorianCalendar(TimeZone.getDefault());
				calAkt.setTimeInMillis(System.currentTimeMillis());
				// Reaching the 1st after leading days of the previous month switches into the
				// shown month; changed blocks this once the following month has begun.
				if ((othermonth) && (calDate.get(GregorianCalendar.DAY_OF_MONTH)==1) && (changed==false)) {
					othermonth = false;
				}
				// A day 1 from index 41 on (a 28-day February starting on a Monday) belongs to the
				// following month. changed keeps the flag from being cleared again.
				if ((n >= 41) && (calDate.get(GregorianCalendar.DAY_OF_MONTH)==1)) {
					othermonth = true;
					changed = true;
				}
				if ((calAkt.get(GregorianCalendar.DAY_OF_MONTH)==calDate.get(GregorianCalendar.DAY_OF_MONTH)) && 
					    (calAkt.get(GregorianCalendar.MONTH)==calDate.get(GregorianCalendar.MONTH)) && 
					    (calAkt.get(GregorianCalendar.YEAR)==calDate.get(GregorianCalendar.YEAR))) {
					isaktDay = true;
				}
				boolean freeshift=false;
				// A phase with begin and ende both 0 is marked as a free shift.
				if ((ph.begin==0) && (ph.ende==0)) {
					freeshift = true;
				}
				if (items==null) {
					tmpItems[n] = new MyKalenderItem(mContext,calDate.get(GregorianCalendar.DAY_OF_MONTH),ph.name,isaktDay,calDate.getTimeInMillis(),othermonth,list,mBdays,mheight,mUI,freeshift);
				}
				else {
					((MyKalenderItem)tmpItems[n]).setDay(calDate.get(GregorianCalendar.DAY_OF_MONTH),ph.name,isaktDay,calDate.getTimeInMillis(),othermonth,list,mBdays,mheight,mUI,freeshift);
				}
				// Only day cells advance the date: 7 per row, 42 in all.
				calDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}
		}
		return tmpItems;
	}

	public void refresh(long time, JDienststelle dst,int height) {
		// The height is stored and super.refresh sets the new time and station before buildArray
		// runs, so the new month is laid out with them; notifyDataSetChanged then redraws the
		// grid.
		mheight = height;
		super.refresh(time, dst);
		items = buildArray();
		this.notifyDataSetChanged(); 
	}
	
}
