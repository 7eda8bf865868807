/*
 * Builds a vertical numeric spinner from a plus button, a text field and a minus button. Its range
 * and input mode come from calling setDayPicker, setMonthPicker or setYearPicker after
 * construction. The buttons read the value through getNumber, step it and write it back through
 * setNumber, which ignores values outside 1..numbermax. In month mode the value lives in monthnumb
 * and the field shows a localized month name instead of digits.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.zalrevex.dienstplanapp.R;

public class MyNumberPicker extends LinearLayout {
  private Button plus;
  private Button minus;
  private EditText number;
  private Context mcontext;
  /**
   * Upper bound for plus and setNumber. It stays -1 until a mode is chosen, so before that plus
   * turns 1 into -1, which setNumber rejects, leaving the field unchanged.
   */
  private int numbermax=-1;
  private boolean ismonth=false;
  /**
   * Holds the value in month mode only, because the field then shows a name that cannot be parsed.
   */
  private int monthnumb=1;

  public MyNumberPicker(Context context) {
    super(context);
    mcontext=context;
    init();

  }

  public MyNumberPicker(Context context, AttributeSet attrs) {
    super(context,attrs);
    mcontext=context; 
    init();
  }

  public void setDayPicker(){
    numbermax=31;
    ismonth=false;
    final InputFilter[] FilterArray = new InputFilter[1];
    // At most four unsigned digits with no decimal point, so getNumber can always parse the text
    // into an int.
    FilterArray[0] = new InputFilter.LengthFilter(4);
    number.setFilters(FilterArray);
    final DigitsKeyListener MyDigitKeyListener = new DigitsKeyListener(false,false);
    number.setKeyListener(MyDigitKeyListener);
  }
  
  public void setMonthPicker(){
    ismonth=true;
    // The field is read-only in this mode, so the value changes only through the buttons or
    // setNumber.
    number.setEnabled(false);
    numbermax=12;
  }
  
  public void setYearPicker(){
    numbermax=2099;
    ismonth=false;
    final InputFilter[] FilterArray = new InputFilter[1];
    FilterArray[0] = new InputFilter.LengthFilter(4);
    number.setFilters(FilterArray);
    final DigitsKeyListener MyDigitKeyListener = new DigitsKeyListener(false,false);
    number.setKeyListener(MyDigitKeyListener);
  }
  
  public int getNumber(){
    if(ismonth){
      
      return monthnumb;
    }else{
    // An empty field counts as 1.
    if(number.getText()!=null && number.getText().length()!=0)
      return Integer.parseInt(number.getText().toString());
    else
      return 1;
    }
  }

  public void setNumber(int num){
    if(!ismonth){
    // Out-of-range values are dropped silently; for example, setNumber(32) on a day picker keeps
    // the old text.
    if(num>=1 && num<=numbermax){

      number.setText(String.valueOf(num));
    }
    }else{
      // Stored before the switch, so a value outside 1..12 is kept in monthnumb while the shown
      // name stays unchanged.
      monthnumb=num;
      switch(monthnumb){
      case 1: number.setText(mcontext.getString(R.string.cal_jan)); break;
      case 2: number.setText(mcontext.getString(R.string.cal_feb)); break;
      case 3: number.setText(mcontext.getString(R.string.cal_mar)); break;
      case 4: number.setText(mcontext.getString(R.string.cal_apr)); break;
      case 5: number.setText(mcontext.getString(R.string.cal_mai)); break;
      case 6: number.setText(mcontext.getString(R.string.cal_jun)); break;
      case 7: number.setText(mcontext.getString(R.string.cal_jul)); break;
      case 8: number.setText(mcontext.getString(R.string.cal_aug)); break;
      case 9: number.setText(mcontext.getString(R.string.cal_sep)); break;
      case 10: number.setText(mcontext.getString(R.string.cal_okt)); break;
      case 11: number.setText(mcontext.getString(R.string.cal_nov)); break;
      case 12: number.setText(mcontext.getString(R.string.cal_dez)); break;
      }
    }
  }


  private void init(){
    this.plus=new Button(mcontext);
    this.minus=new Button(mcontext);
    this.number=new EditText(mcontext);
    plus.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        int numb=getNumber();
        // Steps up to the maximum and clamps a typed value above it; for example, 45 on a day
        // picker becomes 31.
        if(numb+1<=numbermax)numb++;
        else if(numb>numbermax)numb=numbermax;
        setNumber(numb);

      }
    });
    minus.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v) {
        int numb=getNumber();
        // Never goes below 1; a typed 0 stays as it is, because setNumber(0) is ignored.
        if(numb-1>=1)numb--;
        setNumber(numb);
      }
    });
    plus.setText("+");
    minus.setText("-");
    this.setOrientation(VERTICAL);
    this.addView(plus);
    this.addView(number);
    this.addView(minus);
    this.setMinimumWidth(100);
    number.setText("1");
    number.setLines(1);
    number.setMaxLines(1);
  }
}
