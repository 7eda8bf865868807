/*
 * DatePicker that finds the EditText fields of the platform's day, month and year spinners inside
 * its own view tree. This lets their text be read directly and lets single columns be hidden.
 * getEditText does the search, and the constructor maps the columns to day, month and year by
 * position. The constructor throws an Exception when a field is missing, so the other methods work
 * on an instance whose fields were found.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import de.zalrevex.dienstplanapp.R;

public class MyDatePicker extends DatePicker{
	private EditText mDay;
	private EditText mMonth;
	private EditText mYear;
	private Context ctx;
	private LinearLayout mVDay;
	private LinearLayout mVMonth;
	private LinearLayout mVYear;

	/**
	 * Depth-first search for the first EditText below v. At each level the direct children are
	 * checked before recursing into any child, and only the four listed container types are
	 * descended. Returns null for other views, for empty containers or when nothing is found.
	 */
	public EditText getEditText(View v){
		EditText found = null;
		if(v instanceof LinearLayout||v instanceof FrameLayout||v instanceof RelativeLayout||v instanceof TableLayout){
			if(v instanceof LinearLayout&&((LinearLayout)v).getChildCount() > 0){
				for (int k=0;k<((LinearLayout)v).getChildCount();k++){
					if(((LinearLayout)v).getChildAt(k) instanceof EditText){
						return (EditText)((LinearLayout)v).getChildAt(k);
					}
				}									
				for (int k=0;k<((LinearLayout)v).getChildCount();k++){
					found = getEditText(((LinearLayout)v).getChildAt(k));
					if(found!=null){
						return found;
					}
				}									
			}else if(v instanceof FrameLayout&&((FrameLayout)v).getChildCount() > 0){
				for (int k=0;k<((FrameLayout)v).getChildCount();k++){
					if(((FrameLayout)v).getChildAt(k) instanceof EditText){
						return (EditText)((FrameLayout)v).getChildAt(k);
					}
				}									
				for (int k=0;k<((FrameLayout)v).getChildCount();k++){
					found = getEditText(((FrameLayout)v).getChildAt(k));
					if(found!=null){
						return found;
					}
				}									
			}else if(v instanceof RelativeLayout&&((RelativeLayout)v).getChildCount() > 0){										
				for (int k=0;k<((RelativeLayout)v).getChildCount();k++){
					if(((RelativeLayout)v).getChildAt(k) instanceof EditText){
						return (EditText)((RelativeLayout)v).getChildAt(k);
					}
				}									
				for (int k=0;k<((RelativeLayout)v).getChildCount();k++){
					found = getEditText(((RelativeLayout)v).getChildAt(k));
					if(found!=null){
						return found;
					}
				}										
			}else if(v instanceof TableLayout&&((TableLayout)v).getChildCount() > 0){									
				for (int k=0;k<((TableLayout)v).getChildCount();k++){
					if(((TableLayout)v).getChildAt(k) instanceof EditText){
						return (EditText)((TableLayout)v).getChildAt(k);
					}
				}								
				for (int k=0;k<((TableLayout)v).getChildCount();k++){
					found = getEditText(((TableLayout)v).getChildAt(k));
					if(found!=null){
						return found;
					}
				}										
			}
		}
		return found;
	}

	
	/**
	 * Hides the calendar view so only the spinners remain, then walks each LinearLayout child. Up
	 * to GINGERBREAD_MR1, the LinearLayouts at positions 0, 1 and 2 are taken as day, month and
	 * year. On later versions, the first child is treated as a row holding the three columns, and
	 * the loop stops after it. Each column container is kept next to its EditText for the remove
	 * methods.
	 */
	public MyDatePicker(Context context) throws Exception {
		super(context);
		ctx = context;
		int childcount = this.getChildCount();
		super.setCalendarViewShown(false);
		for(int n=0;n<childcount;n++){
			View inner = this.getChildAt(n);
			if(inner instanceof LinearLayout){
				int childcount2 = ((LinearLayout)inner).getChildCount();
				for(int m=0;m<childcount2;m++){
					View child = ((LinearLayout)inner).getChildAt(m);
					if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1){
						if(child instanceof LinearLayout&&m==0){
							LinearLayout column = (LinearLayout)((LinearLayout)inner).getChildAt(0); 
							mDay = getEditText(column);
							mVDay = (LinearLayout)child;
						}else if(child instanceof LinearLayout&&m==1){
							LinearLayout column =  (LinearLayout)((LinearLayout)inner).getChildAt(1);
							mMonth = getEditText(column);
							mVMonth = (LinearLayout)child;
						}else if(child instanceof LinearLayout&&m==2){
							LinearLayout column = (LinearLayout)((LinearLayout)inner).getChildAt(2); 
							mYear = getEditText(column);
							mVYear = (LinearLayout)child;
						}
					}else{
						LinearLayout dayColumn = (LinearLayout)((LinearLayout)child).getChildAt(0);
						mDay = getEditText(dayColumn);
						mVDay = dayColumn;
						LinearLayout monthColumn = (LinearLayout)((LinearLayout)child).getChildAt(1);
						mMonth = getEditText(monthColumn);
						mVMonth = monthColumn;
						LinearLayout yearColumn = (LinearLayout)((LinearLayout)child).getChildAt(2);
						mYear = getEditText(yearColumn);
						mVYear = yearColumn;
						break;	
					}
				}					
			}
		}
		// Any missing field means the view tree differs from the expected layout; callers must
		// catch this Exception.
		if(mDay==null||mMonth==null||mYear==null){
			throw new Exception("NumberPicker nicht kompatibel");
		}
	}
	
	/**
	 * GONE takes the column out of the layout so the others close up. mVDay is set in the same
	 * step as mDay, so it is non-null once the constructor returns.
	 */
	public void removeDay(){
		mVDay.setVisibility(View.INVISIBLE);	
		mVDay.setVisibility(View.GONE);		
	}
	public void removeMonth(){
		mVMonth.setVisibility(View.INVISIBLE);	
		mVMonth.setVisibility(View.GONE);		
	}	
	public void removeYear(){
		mVYear.setVisibility(View.INVISIBLE);	
		mVYear.setVisibility(View.GONE);		
	}
	/**
	 * Reads the shown text rather than the picker's state; it throws NumberFormatException if the
	 * text is not a whole number.
	 */
	public int getDay(){
		return Integer.parseInt(mDay.getText().toString());
	}

	/**
	 * Parses the year field the same way getDay parses the day field.
	 */
	@Override
	public int getYear(){
		return Integer.parseInt(mYear.getText().toString());
	}	
	/**
	 * Maps the displayed month text to a zero-based month as in Calendar.MONTH by comparing it
	 * with the cal_jan1 to cal_dez1 strings. January must match exactly, ignoring case; the other
	 * months match by prefix. Text matching none of them returns 0.
	 */
	@Override
	public int getMonth(){
		int i = 0;
		String txt = mMonth.getText().toString();
		if(txt.equalsIgnoreCase(ctx.getString(R.string.cal_jan1))){
			i = 0;
		}else if(txt.startsWith(ctx.getString(R.string.cal_feb1))){
			i = 1;
		}else if(txt.startsWith(ctx.getString(R.string.cal_mar1))){
			i = 2;
		}else if(txt.startsWith(ctx.getString(R.string.cal_apr1))){
			i = 3;
		}else if(txt.startsWith(ctx.getString(R.string.cal_mai1))){
			i = 4;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_jun1))){
			i = 5;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_jul1))){
			i = 6;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_aug1))){
			i = 7;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_sep1))){
			i = 8;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_okt1))){
			i = 9;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_nov1))){
			i = 10;		
		}else if(txt.startsWith(ctx.getString(R.string.cal_dez1))){
			i = 11;		
		}	
		return i;
	}	
}
