/*
 * Builds the whole year view of a duty plan as one flat array of 416 prebuilt grid cells (13 rows
 * of 32) and serves them to a grid as an adapter. The constructor fills the array once through
 * buildArray. buildArray walks the cells in order and takes each day's shift from the plan logic's
 * year list. When own duties are enabled in the preferences, a matching calendar event replaces
 * that day's shift label and colour. getView and getItem only return the stored cells, and the
 * class has no refresh, so another year or plan needs a new adapter.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider2;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JahrAdapter extends BaseAdapter {

	private Context mContext;
	private JDplanLogik mLogik;
	private int mjahr;
	/**
	 * Cells in grid order, where index = row * 32 + column; once the constructor has returned, the
	 * array is never null.
	 */
	private MyJahrGridItem[] items;
	
	public JahrAdapter(Context c,JDplanLogik dlogik, int jahr) throws Exception {
		mContext = c;
		mLogik = dlogik;
		mjahr = jahr;
		items = buildArray();
		// buildArray returns null only when no logic object was given, and that case is raised
		// here as an exception instead of showing an empty grid.
		if (items == null) {
			if (mLogik == null) {
				throw new Exception("error (items==null && mLogik==null");
			}
			else {
				String errstr = "\n dplanlen="+String.valueOf(mLogik.getDienstplanLaenge());
				errstr += "\n mjahr="+String.valueOf(mjahr);
				errstr += "\n aktDst="+mLogik.getAktDienststelle().getDienststellenName();
				errstr += "\n aktDst (start)="+String.valueOf(mLogik.getAktDienststelle().getStartTag());
				errstr += "\n aktDst (planfile)="+mLogik.getAktDienststelle().getFile();
				errstr += "\n aktDst (plan)="+mLogik.getAktDienststelle().getPlan().toString();
				throw new Exception("error (items==null "+errstr+")");
			}
		}
	}
	
	public int getCount() {
		return (items!=null?items.length:0);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Every cell lives as long as the adapter, so convertView is ignored and a position always
		// yields the same view object.
		return items[position];
		
	}

	/**
	 * The first own duty among the events of that day, as in the month widget.
	 */
	private EigenerDienstHelper findEigenDienst(ArrayList<Events> list,long time) {
		return DienstplanerWidgetProvider2.findEigenDienst(mContext, list, time);
	}
	
	private MyJahrGridItem[] buildArray() {
		if (mLogik != null) {
			int aktcol = 0;
			int mon = 0;
			int spalte = 0;
			int max = 0;
			ArrayList<Events> list = null;
			
			// Calendar events are read once for the whole year, and only when own duties are
			// enabled; otherwise list stays null and every day shows the plan's shift.
			if (MyPreferences.getEigeneDienstePlan(mContext)) {
				list = JCalendar.readEvents(mContext,MyPreferences.getCalenderID(mContext),false);
			}
			
			// Grid of 32 columns: header row with day numbers, then per month the label plus up to 31 days
			MyJahrGridItem result[] = new MyJahrGridItem[416];
			// Index 0 is the corner above the month column; it gets the context-only item that
			// also fills columns past a month's last day.
			result[0] = new MyJahrGridItem(mContext);
				
			for(int m=1;m<32;m++) {
				// Header cells pass -1 where day cells pass a Calendar.DAY_OF_WEEK value (1 for
				// Sunday to 7 for Saturday), and false as the free flag.
				result[m] = new MyJahrGridItem(mContext, String.valueOf(m),Color.YELLOW,-1,false);			
			}
			
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
			cal.set(Calendar.YEAR,mjahr);
			GregorianCalendar calakt = new GregorianCalendar(TimeZone.getDefault());
			calakt.setTimeInMillis(System.currentTimeMillis());
			max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int day = 0;
			// The year list is consumed one entry per day cell, with entry 0 for 1 January. It
			// must hold at least as many entries as the year has days (365 or 366), or get(day)
			// throws.
			ArrayList<Define_Phase> jahrarray = mLogik.getJahr(mjahr);
			// spalte is the column: 0 holds the month label and 1 to 31 the days. Example: March (mon
			// 2) has its label at index 96 and the 5th at 101.
			for(int m=32;m<416;m++) {
				if (spalte>31) {
					spalte=0;
				}
				if (spalte==0) {
					// The day is set to 1 before the month. Otherwise a cal still on the 31st of
					// the previous month would roll over when set to a shorter month: 31 with
					// February yields early March.
					cal.set(Calendar.DAY_OF_MONTH,1);
					cal.set(Calendar.MONTH,mon);
					// Month labels are always yellow. aktcol, the colour of this month's ordinary
					// day cells, is black for even-numbered months (January, March, ...) and blue
					// for odd ones, so adjacent rows alternate.
					switch(mon) {
					case 0:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_jan1),Color.YELLOW,-1,false);
						break;
					case 1:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_feb1),Color.YELLOW,-1,false);
						break;
					case 2:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_mar1),Color.YELLOW,-1,false);
						break;
					case 3:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_apr1),Color.YELLOW,-1,false);
						break;
					case 4:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_mai1),Color.YELLOW,-1,false);
						break;
					case 5:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_jun1),Color.YELLOW,-1,false);
						break;
					case 6:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_jul1),Color.YELLOW,-1,false);
						break;
					case 7:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_aug1),Color.YELLOW,-1,false);
						break;
					case 8:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_sep1),Color.YELLOW,-1,false);
						break;
					case 9:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_okt1),Color.YELLOW,-1,false);
						break;
					case 10:
						aktcol = Color.BLACK;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_nov1),Color.YELLOW,-1,false);
						break;
					case 11:
						aktcol = Color.BLUE;
						result[m] = new MyJahrGridItem(mContext, mContext.getString(R.string.cal_dez1),Color.YELLOW,-1,false);
						break;	
					}
					// max now holds the real length of this month, for example 28 or 29 for
					// February, so columns beyond it become filler cells.
					max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					mon++;
				}
				else if (spalte<=max) {
					cal.set(Calendar.DAY_OF_MONTH,spalte);
					boolean frei = false;
					// A phase whose begin and ende are both 0 counts as a free day.
					if ((jahrarray.get(day).begin==0) && (jahrarray.get(day).ende==0)) {
						frei = true;
					}
					// Today's cell is drawn in red unless an own duty replaces it; it can only
					// match when mjahr is the current year.
					if ((calakt.get(Calendar.DAY_OF_MONTH)==cal.get(Calendar.DAY_OF_MONTH)) && 
							    (calakt.get(Calendar.MONTH)==cal.get(Calendar.MONTH)) && 
							    (calakt.get(Calendar.YEAR)==cal.get(Calendar.YEAR))) {
						if (MyPreferences.getEigeneDienstePlan(mContext)) {
							if ((list != null) && (list.size()>0)) {
								EigenerDienstHelper eigen = findEigenDienst(list,cal.getTimeInMillis());
								if (eigen != null) {
									// An own duty today overrides the shift: its title and colour
									// replace the plan's, and frei is forced to false.
									// Color.parseColor throws IllegalArgumentException for a
									// colour string it cannot parse.
									frei = false;
									result[m] = new MyJahrGridItem(mContext, eigen.title,Color.parseColor(eigen.color),cal.get(Calendar.DAY_OF_WEEK),frei);
								}
								else {
									result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,Color.RED,cal.get(Calendar.DAY_OF_WEEK),frei);
								}
							}
							else {
								result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,Color.RED,cal.get(Calendar.DAY_OF_WEEK),frei);
							}
						}
						else {
							result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,Color.RED,cal.get(Calendar.DAY_OF_WEEK),frei);
						}
						// day advances only for real day cells, never for labels or filler, which
						// keeps it aligned with the year list.
						day++;
					}
					else {
						if (MyPreferences.getEigeneDienstePlan(mContext)) {
							if ((list != null) && (list.size()>0)) {
								// On other days an own duty passes false directly as the free
								// flag; without one, the cell keeps the plan's shift in the month
								// colour.
								EigenerDienstHelper eigen = findEigenDienst(list,cal.getTimeInMillis());
								if (eigen != null) {
									result[m] = new MyJahrGridItem(mContext, eigen.title,Color.parseColor(eigen.color),cal.get(Calendar.DAY_OF_WEEK),false);
								}
								else {
									result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,aktcol,cal.get(Calendar.DAY_OF_WEEK),frei);
								}
							}
							else {
								result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,aktcol,cal.get(Calendar.DAY_OF_WEEK),frei);
							}
						}
						else {
							result[m] = new MyJahrGridItem(mContext, jahrarray.get(day).name,aktcol,cal.get(Calendar.DAY_OF_WEEK),frei);
						}
						day++;
					}
				}
				else {
					// Columns past the month's length, for example 30 and 31 in February or 31 in
					// April, get filler cells so every row keeps 32 entries.
					result[m] = new MyJahrGridItem(mContext);	
				}
				spalte++;
			}
			return result;
		}
		else {
			return null;
		}
	}

	public Object getItem(int position) {
		return items[position];
	}

	public long getItemId(int position) {
		// Every position reports id 0.
		return 0;
	}

}
