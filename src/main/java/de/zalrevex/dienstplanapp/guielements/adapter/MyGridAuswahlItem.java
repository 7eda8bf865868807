/*
 * Builds one centred cell of a selection grid with a shortened phase name, and lets only the cell
 * whose plan position falls on today's weekday be chosen. With a Define_Phase, init keeps the cell
 * enabled and white with blue text when posInDplan modulo 7 matches today (0 Monday through 6
 * Sunday), and disables it otherwise; built from plain text, the cell is always disabled.
 * setBGACTIVE and setBGNORMAL then switch highlight colours only on enabled cells.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyGridAuswahlItem extends LinearLayout {

	private TextView txtview;
	private Context ctx;
	private Define_Phase mphase = null;

	public MyGridAuswahlItem(Context context, Define_Phase phase) {
		super(context);
		this.ctx = context;

		// mphase must be set before init, which reads it to decide whether the cell stays enabled.
		this.mphase = phase;
		init(phase.name);

	}

	public void setBGACTIVE() {
		if (isEnabled()) {
			setBackgroundColor(Color.YELLOW);
			txtview.setTextColor(Color.RED);
		}
	}

	public void setBGNORMAL() {
		if (isEnabled()) {
			setBackgroundColor(Color.WHITE);
			txtview.setTextColor(Color.BLUE);
		}
	}

	public MyGridAuswahlItem(Context context, String txt) {
		super(context);
		this.ctx = context;

		init(txt);

	}

	/**
	 * Damit Phasen wie N_ Ü_1.12. oder B_Ru ,aber aucn 5.12.12
	 * Phase ( N_1 die Mittagspause) oder N_Ri oder DPM2
	 * T1A etc.
	 */
	private void init(String phase) {
		txtview = new TextView(ctx);
		// A name with exactly three underscore-separated parts keeps only its first part, so
		// "B_Ru_x" shows "B"; any other name longer than five characters is cut to five plus a
		// dot, so "Nacht12" shows "Nacht."; "N_1" has two parts and stays as it is.
		if (phase.indexOf("_") != -1  && phase.split("_").length == 3) {
			
				phase = phase.substring(0, phase.indexOf("_"));
			
		} else {
			
			// ********************* Namen ab 5 Buchstaben abschneiden
			if (phase.length() > 5) {

				phase = phase.substring(0, 5) + ".";
			}

		}

		txtview.setText(phase);

		txtview.setTextColor(Color.LTGRAY);
		txtview.setTextSize(17);
		
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(System.currentTimeMillis());
		int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

		if (mphase != null) {
			int pos = mphase.posInDplan;
			// Example: posInDplan 9 gives 9 % 7 = 2, so the cell is usable only on a Wednesday.
			if (pos % 7 == 0) {
				// MONTAG
				if (dayofweek != Calendar.MONDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 1) {
				if (dayofweek != Calendar.TUESDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 2) {
				if (dayofweek != Calendar.WEDNESDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 3) {
				if (dayofweek != Calendar.THURSDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 4) {
				if (dayofweek != Calendar.FRIDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 5) {
				if (dayofweek != Calendar.SATURDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			} else if (pos % 7 == 6) {
				if (dayofweek != Calendar.SUNDAY) {
					setEnabled(false);
				} else {
					setBackgroundColor(Color.WHITE);
					txtview.setTextColor(Color.BLUE);
				}

			}
		}else{
			setEnabled(false);
		}

		this.setGravity(Gravity.CENTER);
		
		addView(txtview);
	}

	public TextView getTextView() {
		return txtview;
	}
	
}
