/*
 * Builds one small centred cell of a year grid, with text colour, weight and background taken from
 * the given colour and weekday. col and saso use -1 as "not given": the no-argument constructor
 * shows a "." in transparent text at size 8 with no background, while a given weekday raises the
 * size to 9 and picks the background. Free phases turn blank when the hide-free preference is on.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.Calendar;

public class MyJahrGridItem extends LinearLayout {
	
	
	private TextView txtview;
	private Context ctx;
	private int msaso=-1;
	private int mcol=-1;
	private boolean freiphase;
	
	public MyJahrGridItem(Context context) {
		super(context);
		this.ctx = context;
		
		init(".");
		
	}
	
	

		public MyJahrGridItem(Context context, String txt, int col, int saso,
			boolean freiphase) {
			super(context);
			this.ctx = context;
			this.mcol =col;
			this.msaso = saso;
			this.freiphase = freiphase;
			init(txt);

		}
	
		/**
		 * Damit Phasen wie N_ Ü_1.12.
		 *  oder B_Ru ,aber aucn 5.12.12
		 */
	private void init(String txt) {
		txtview = new TextView(ctx);
		
		if (txt.indexOf("_") != -1 && txt.split("_").length == 3) {
			txt = txt.substring(0, txt.indexOf("_"));
		} else {
			
			// ********************* Namen ab 5 Buchstaben abschneiden
			if (txt.length() > 5) {

				txt = txt.substring(0, 5) + ".";
			}

		}
		// Cell and text both get a height of 40 pixels, so every cell of this type has the same
		// height whatever its text.
		this.setMinimumHeight(40);
		txtview.setMinimumHeight(40);
		txtview.setHeight(40);
		this.setGravity(Gravity.CENTER);
		
		txtview.setGravity(Gravity.CENTER);
		
		if (MyPreferences.getHideFree(ctx)) {
			if(freiphase)
				txtview.setText(" ");
			else
				txtview.setText(txt);
		} else {
			txtview.setText(txt);
		}
		
		// Because Color.WHITE is the int -1, a white col counts as not given and produces
		// transparent text; red text is also drawn bold.
		if (this.mcol != -1) {
			txtview.setTextColor(mcol);
			if(mcol == Color.RED){
				txtview.setTypeface(null, Typeface.BOLD);
			}
		}else txtview.setTextColor(Color.TRANSPARENT);
		

		
		if (msaso == -1) {
			txtview.setTextSize(8);
		}else txtview.setTextSize(9);
		
		// Sunday and Saturday get a gray or light-gray bold cell, and Monday to Friday a white
		// one. Any other value, including -1, sets no background.
		switch (msaso) {
			
			case Calendar.SUNDAY:
				setBackgroundColor(Color.GRAY);
				txtview.setTypeface(null, Typeface.BOLD);
				break;
			case Calendar.MONDAY:
			
				setBackgroundColor(Color.WHITE);
				
				break;
			case Calendar.TUESDAY:
			
				setBackgroundColor(Color.WHITE);
				
				break;
			case Calendar.WEDNESDAY:
			
				setBackgroundColor(Color.WHITE);
				
				break;
			case Calendar.THURSDAY:
			
				setBackgroundColor(Color.WHITE);
				
				break;
			case Calendar.FRIDAY:
			
				setBackgroundColor(Color.WHITE);
				
				break;
			case Calendar.SATURDAY:
			
				setBackgroundColor(Color.LTGRAY);
				txtview.setTypeface(null, Typeface.BOLD);
			break;
		
		}
		

		addView(txtview);
	}

	public TextView getTextView() {
		return txtview;
	}
}
