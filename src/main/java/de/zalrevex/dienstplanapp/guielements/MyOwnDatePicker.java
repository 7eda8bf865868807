/*
 * Places three MyNumberPicker instances side by side as day, month and year, puts each into its
 * mode before any value is set, and starts them on today's date in the device's default time zone.
 * Month values cross this class 0-based, as Calendar.MONTH uses them, and are shifted to the
 * picker's 1..12 range inside.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyOwnDatePicker extends LinearLayout {
  private MyNumberPicker day;
  private MyNumberPicker month;
  private MyNumberPicker year;
  private Context mcontext;

  public MyOwnDatePicker(Context context,AttributeSet attrs) {
    super(context,attrs);
    mcontext=context;
    init();
  }
  public MyOwnDatePicker(Context context) {
    super(context);
    mcontext=context;
    init();  
  }

  private void init(){
    LayoutParams layoutParams=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    this.setGravity(Gravity.CENTER_HORIZONTAL);
    this.setLayoutParams(layoutParams);
    day=new MyNumberPicker(mcontext);
    month=new MyNumberPicker(mcontext);
    year=new MyNumberPicker(mcontext);
    day.setDayPicker();
    month.setMonthPicker();
    year.setYearPicker();
    // A current year above 2099 would be rejected by the year picker, which would then keep
    // showing 1.
    GregorianCalendar cal=new GregorianCalendar(TimeZone.getDefault());
    cal.setTimeInMillis(System.currentTimeMillis());

    day.setNumber(cal.get(GregorianCalendar.DAY_OF_MONTH));
    // Calendar.MONTH is 0-based, so January, which is 0, becomes picker value 1.
    month.setNumber(cal.get(Calendar.MONTH)+1);
    year.setNumber(cal.get(Calendar.YEAR));
    this.setOrientation(LinearLayout.HORIZONTAL);
    this.addView(day);
    this.addView(month);
    this.addView(year);    
  }

  public void setDayVisible(boolean visible){
    // When hiding, GONE also frees the picker's space in the row, unlike INVISIBLE.
    if(visible)day.setVisibility(View.VISIBLE);
    else{
      day.setVisibility(View.INVISIBLE);
      day.setVisibility(View.GONE);
    }
    
  }
  public void setMonthVisible(boolean visible){
    if(visible)month.setVisibility(View.VISIBLE);
    else{
      month.setVisibility(View.INVISIBLE);
      month.setVisibility(View.GONE);
    }
    
  }
  public void setYearVisible(boolean visible){
    if(visible)year.setVisibility(View.VISIBLE);
    else{
      year.setVisibility(View.INVISIBLE);
      year.setVisibility(View.GONE);
    }    
  }  
  /**
   * The day picker ignores values outside 1..31 and keeps its previous text.
   */
  public void setDay(int num){
    day.setNumber(num);
  }
  public void setMonth(int num){
    // For example, setMonth(0) shows January, and getMonth then returns 0.
    month.setNumber(num+1);
  }
  public void setYear(int num){
    year.setNumber(num);
  }
  public int getDay(){
    return day.getNumber();
  }
  public int getMonth(){
    return month.getNumber()-1;
  }
  public int getYear(){
    return year.getNumber();
  }
}
