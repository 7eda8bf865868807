package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.DienstplanerWidgetProvider2;
import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Gemeinsame Basis der Kalenderzellen (Monatsraster MyKalenderItem, Monatsliste MyKalenderListItem):
 * Tag, Phase, Hintergrund, Geburtstage und die Rückmeldung eines angetippten Tages an KalenderA.
 * Termine werden wie im Kalender-Widget gezählt und eingeordnet (DienstplanerWidgetProvider2).
 */
public abstract class MyKalenderBaseItem extends LinearLayout {
	protected Context ctx;
	protected int mheight;
	protected ArrayList<BDAYOBJ> mBdays;
	protected KalenderA mUI;
	// Tag dieser Zelle, Monat 0-basiert
	protected int maktday, maktmonth, maktyear;
	protected TextView txtview;
	protected TextView txtphase;
	protected boolean isso, issa;
	// Drawable des Hintergrunds, -1 = keiner
	protected int backgroundressource = -1;
	protected LinearLayout oben;
	protected ImageView txtueb;

	public MyKalenderBaseItem(Context c) {
		super(c);
		ctx = c;
	}

	/**
	 * Anzahl der Termine, die an diesem Tag beginnen; merkt sich den Tag der Zelle.
	 */
	protected int findEvents(ArrayList<Events> events, long time) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		maktday = cal.get(GregorianCalendar.DAY_OF_MONTH);
		maktmonth = cal.get(GregorianCalendar.MONTH);
		maktyear = cal.get(GregorianCalendar.YEAR);
		return DienstplanerWidgetProvider2.findEvents(events, time);
	}

	protected int whatEvent(ArrayList<Events> events, long time) {
		return DienstplanerWidgetProvider2.whatEvent(ctx, events, time);
	}

	protected EigenerDienstHelper findEigenDienst(ArrayList<Events> events, long time) {
		return DienstplanerWidgetProvider2.findEigenDienst(ctx, events, time);
	}

	protected int whatEventOther(ArrayList<Events> events, long time, String title) {
		return DienstplanerWidgetProvider2.whatEventOther(ctx, events, time, title);
	}

	/**
	 * Phasentext wie im Widget: ein eigener Dienst zeigt seinen Titel in seiner Farbe, sonst die
	 * gekürzte Phase; leer bei ausgeblendetem Rhythmus oder ausgeblendeter Freiphase. Antippen
	 * öffnet den Tag, langes Drücken die Monatsplanung.
	 */
	protected void setListener(final long time, String phaseName, int anzEvents, ArrayList<Events> events, boolean isFree) {
		EigenerDienstHelper eigen = null;
		if (MyPreferences.getEigeneDiensteAnzeigeKalender(ctx) && anzEvents > 0) {
			eigen = findEigenDienst(events, time);
		}
		txtphase.setBackgroundColor(Color.TRANSPARENT);
		if (eigen != null) {
			if (MyPreferences.getHideFree(ctx) && isFree) {
				txtphase.setText(" ");
			} else {
				txtphase.setText(DienstplanerWidgetProvider2.trimPhaseName(eigen.title.length() > 5 ? eigen.title.substring(0, 5) : eigen.title));
			}
			txtphase.setBackgroundColor(Color.parseColor(eigen.color));
		} else if (MyPreferences.getHideRhythm(ctx) || (MyPreferences.getHideFree(ctx) && isFree)) {
			txtphase.setText(" ");
		} else {
			txtphase.setText(DienstplanerWidgetProvider2.trimPhaseName(phaseName));
		}
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mUI.showDay(time);
			}
		});
		setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				mUI.planMonth(time);
				return true;
			}
		});
	}

	/**
	 * Tageszahl, heute fett, Tage anderer Monate blass; ohne Termin-Hintergrund hell, das Wochenende grau.
	 */
	protected void setAktDay(int day, boolean aktDay, boolean other, boolean small) {
		txtview.setText(String.valueOf(day));
		txtview.setTextSize(small ? 10 : 14);
		txtphase.setTextSize(small ? 8 : 10);
		txtview.setTypeface(null, aktDay ? Typeface.BOLD : Typeface.NORMAL);
		setAlpha(other ? 0.5f : 1f);
		if (backgroundressource != -1) {
			setBackgroundResource(backgroundressource);
		} else if (isso) {
			setBackgroundColor(Color.parseColor("#AA999999"));
		} else if (issa) {
			setBackgroundColor(Color.parseColor("#AABBBBBB"));
		} else {
			setBackgroundColor(Color.parseColor("#AADDDDDD"));
		}
	}

	/**
	 * Lässt target blinken, wenn an diesem Tag jemand Geburtstag hat (bday "dd.MM.yyyy").
	 */
	protected void setGeburtstagsAnim(View target) {
		target.clearAnimation();
		if (mBdays == null) {
			return;
		}
		for (int n = 0; n < mBdays.size(); n++) {
			String[] bday = mBdays.get(n).bday.split("\\.");
			if (Integer.parseInt(bday[0]) == maktday && Integer.parseInt(bday[1]) == maktmonth + 1) {
				AlphaAnimation anim = new AlphaAnimation(1f, 0.3f);
				anim.setDuration(800);
				anim.setRepeatMode(Animation.REVERSE);
				anim.setRepeatCount(Animation.INFINITE);
				target.startAnimation(anim);
				return;
			}
		}
	}

	public TextView getTextView() {
		return txtview;
	}
}
