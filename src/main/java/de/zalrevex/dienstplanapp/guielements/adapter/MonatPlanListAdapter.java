/*
 * Builds one list row per day of the month containing mAktTime, each with weekday, day number and
 * a tappable label for every stored own appointment that is flagged dienstlich or carries the
 * free-day message as its name. Labels of appointments already in the calendar on that day start
 * out coloured and selected, and their events are collected in delelist. Tapping a label selects
 * it and greys the others in the row, while tapping the selected label clears the row's choice.
 * Callers read the choices through getItems, where selectedTermin indexes the stored appointment
 * list, and the found events through getdellist.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.guielements.MonatsplanungA;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonatPlanListAdapter extends BaseAdapter {
	protected Context mContext;
	protected MyMonatItem items[];
	protected MonatsplanungA mUI;
	private long mAktTime;
	private LayoutInflater inflater;
	/**
	 * Calendar events that matched a label during building; the list is created on the first
	 * match, so it stays null when nothing matched.
	 */
	private ArrayList<Events> delelist;
	
	
	public MyMonatItem[] getItems() {
		return items;
	}

	public ArrayList<Events> getdellist()
	{
		return delelist;
	}

	/**
	 * mAktTime may name any moment in the month. The inflater must be set before buildArray, which
	 * inflates every row.
	 */
	public MonatPlanListAdapter(Context c,long time) {
		mContext = c;
		mAktTime =time;

		inflater =(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items=buildArray();
	}

	@Override
	public int getCount() {
		return items==null? 0 : items.length;
	}

	private MyMonatItem[] buildArray()
	{
		final GregorianCalendar cal=new GregorianCalendar();
		cal.setTimeInMillis(mAktTime);
		// The rows start on the first of that month, whatever day mAktTime names.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// One item per day of the month, 28 to 31 rows. The field is assigned directly because the
		// click listeners read items[zaehler].
		items=new MyMonatItem[cal.getActualMaximum(Calendar.DAY_OF_MONTH)];

		// Read once and shared by all rows and listeners; indexes into this list are the values
		// stored in selectedTermin.
		final ArrayList<JEigenTermin> tlist=MyPreferences.getEigeneTermineList(mContext);
		int m;
		for (int n=0;n<items.length;n++)
		{
			items[n]=new MyMonatItem();
			items[n].line=inflater.inflate(R.layout.monatsplanline, null, false);
			
			TextView dayweek=(TextView)items[n].line.findViewById(R.id.dayweek);
			TextView daymon=(TextView)items[n].line.findViewById(R.id.daymon);
			
			// The weekday label comes from cal, which stands on day n+1.
			switch (cal.get(Calendar.DAY_OF_WEEK))
			{
				case Calendar.SUNDAY:dayweek.setText(mContext.getString(R.string.cal_so1)); break;
				case Calendar.MONDAY:dayweek.setText(mContext.getString(R.string.cal_mo1)); break;
				case Calendar.TUESDAY:dayweek.setText(mContext.getString(R.string.cal_di1)); break;
				case Calendar.WEDNESDAY:dayweek.setText(mContext.getString(R.string.cal_mi1)); break;
				case Calendar.THURSDAY:dayweek.setText(mContext.getString(R.string.cal_do1)); break;
				case Calendar.FRIDAY:dayweek.setText(mContext.getString(R.string.cal_fr1)); break;
				case Calendar.SATURDAY:dayweek.setText(mContext.getString(R.string.cal_sa1)); break;
			}
			daymon.setText(String.valueOf(n+1));
			
			final LinearLayout layphase=(LinearLayout)items[n].line.findViewById(R.id.layphase);
			
			if (tlist!=null)
			{
				m=0;
				while (m<tlist.size())
				{
					// Appointments that do not qualify get no label but still advance m, so
					// selectedTermin keeps indexing the full list.
					if (tlist.get(m).dienstlich || (tlist.get(m).name!=null && tlist.get(m).name.equals(mContext.getString(R.string.message_free))))
					{
						final TextView txtTermin=new TextView(mContext);
						txtTermin.setTextSize(20);
						txtTermin.setGravity(Gravity.CENTER);
						txtTermin.setText(tlist.get(m).name);
						txtTermin.setTextColor(Color.GRAY);
						LayoutParams lp2=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
						lp2.leftMargin=20;
						txtTermin.setLayoutParams(lp2);
						
						layphase.addView(txtTermin);
						items[n].itms.add(txtTermin);
						
						// Copies of n and m for the click listener, which runs after the loop has
						// moved on.
						final int zaehler=n;
						final int aktpos=m;
						// bereits im Kalender vorhandene Termine vorauswählen
						ArrayList<Events> elist=JCalendar.getEventsFromDate(mContext, MyPreferences.getCalenderID(mContext), n+1, cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
						if (elist!=null)
						{
							for (int i=0;i<elist.size();i++)
							{
								// Titles are compared exactly here, case included.
								if (elist.get(i).title.equals(tlist.get(m).name))
								{
									items[n].selectedTermin=m;
									// Color.parseColor throws IllegalArgumentException if the
									// stored colour string cannot be parsed.
									txtTermin.setTextColor(Color.parseColor(tlist.get(m).color));
									if (delelist==null) delelist=new ArrayList<Events>();
									delelist.add(elist.get(i));
									break;
								}
							}
						}
						
						txtTermin.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								
								// Every label in the row is greyed first, so after a tap at most
								// the chosen label is coloured.
								for (int i=0;i<items[zaehler].itms.size();i++) items[zaehler].itms.get(i).setTextColor(Color.GRAY);
								
								// Tapping the selected label stores -1 and leaves it grey; tapping
								// any other label selects it in its appointment colour.
								if (items[zaehler].selectedTermin!=-1 && items[zaehler].selectedTermin==aktpos)
								{
									items[zaehler].selectedTermin=-1;
									txtTermin.setTextColor(Color.GRAY);
								}
								else
								{
									items[zaehler].selectedTermin=aktpos;
									txtTermin.setTextColor(Color.parseColor(tlist.get(aktpos).color));
								}
							}
						});
					}
					
					m++;
				}
			}
			
			// Advances cal to the next day for the following row's weekday label and calendar
			// query.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
			
		return items;
	} 

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the row inflated once in buildArray; convertView is not used.
		return items[position].line;
	}	

	@Override
	public Object getItem(int position) {
		return items[position];
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

}
