/*
 * Builds one centred grid cell showing a shortened phase name, or a blank for a free phase when
 * the hide-free preference is on. A phase counts as free when both begin and ende are 0; cells
 * built from plain text never count as free.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class MyGridItem extends LinearLayout {

	private boolean freiphase=false;
	
	private TextView txtview;
	private Context ctx;

	public MyGridItem(Context context, Define_Phase phase) throws Exception {
		super(context);
		this.ctx = context;
		
		if (phase == null) {
			throw new Exception("error");
		}
		if (phase.begin == 0 && phase.ende == 0) {
			
			// Set before init so that the hide-free check there sees it.
			freiphase = true;
		} 
		init(phase.name);
		

	}

		public MyGridItem(Context context, String txt) {
			super(context);
			this.ctx = context;

			init(txt);

		}
	
		/**
		 * Damit Phasen wie N_ Ü_1.12.
		 *  oder B_Ru ,aber aucn 5.12.12
		 */
	private void init(String txt) {
		txtview = new TextView(ctx);
		
		// Same shortening as the other grid cells: the first part of a three-part underscore name,
		// otherwise at most five characters plus a dot.
		if (txt.indexOf("_") != -1 && txt.split("_").length == 3) {
			txt = txt.substring(0, txt.indexOf("_"));
		} else {
			
			// ********************* Namen ab 5 Buchstaben abschneiden
			if (txt.length() > 5) {

				txt = txt.substring(0, 5) + ".";
			}

		}
		if (MyPreferences.getHideFree(ctx)) {
			if(freiphase)
				txtview.setText(" ");
			else
				txtview.setText(txt);
		} else {
			txtview.setText(txt);
		}
		
		txtview.setTextColor(Color.LTGRAY);
		txtview.setTextSize(15);
		this.setGravity(Gravity.CENTER);
		addView(txtview);
	}

	public TextView getTextView() {
		return txtview;
	}
}
