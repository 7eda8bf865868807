/*
 * Builds one row of the calendar list as a horizontal LinearLayout with two columns. The
 * fixed-width links column shows the weekday label, the day number with an optional overtime icon,
 * and the phase. The rechts column fills the rest, takes a background that depends on the weekday,
 * and lists that day's events one per line. Rows are reused through setDay: initDay builds the
 * views once, then on each call recolours them, rebuilds both columns and refills the event list.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyKalenderListItem extends MyKalenderBaseItem implements IKalenderBaseItem {

	/**
	 * Left column, with a fixed width of 45 or 120 px, holding the weekday label, the day number
	 * (or the overtime row) and the phase text.
	 */
	private LinearLayout links;
	/**
	 * Weighted right column holding one TextView for each event of the day.
	 */
	private LinearLayout rechts;
	private TextView txtday;

	/**
	 * No height is computed up front here; initDay sets the minimum height itself from the display
	 * size.
	 */
	public MyKalenderListItem(Context c, int day, String phaseName, boolean isakt, long time,
			boolean other, ArrayList<Events> events, ArrayList<BDAYOBJ> bdays, KalenderA ui,
			boolean isFree) {
		super(c);
		mBdays = bdays;
		mUI = ui;
		initDay(day, phaseName, isakt, time, other, events, isFree);
	}

	/**
	 * Refills a reused row. initDay builds the child views only while links is still null.
	 */
	public void setDay(int day, String phaseName, boolean isakt, long time, boolean other,
			ArrayList<Events> events, ArrayList<BDAYOBJ> bdays, KalenderA ui, boolean isFree) {
		mBdays = bdays;
		mUI = ui;
		initDay(day, phaseName, isakt, time, other, events, isFree);
	}

	@Override
	public void initDay(int day, String phaseName, boolean aktDay, long time, boolean other,
			ArrayList<Events> events, boolean isFree) {
		// One-time setup. The left column is 45 px wide on displays up to 320 px high and 120 px
		// otherwise. The right column gets weight 1 and a 1 px left margin, which separates it
		// from the left column.
		if (links == null) {
			links = new LinearLayout(ctx);
			rechts = new LinearLayout(ctx);
			links.setOrientation(LinearLayout.VERTICAL);
			WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			LinearLayout.LayoutParams lp1 = null;
			if (display.getHeight() <= 320) {
				lp1 = new LinearLayout.LayoutParams(45, LinearLayout.LayoutParams.FILL_PARENT);
			} else {
				lp1 = new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.FILL_PARENT);
			}
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
			links.setLayoutParams(lp1);
			lp2.leftMargin = 1;
			rechts.setLayoutParams(lp2);
			rechts.setOrientation(LinearLayout.VERTICAL);
			setOrientation(LinearLayout.HORIZONTAL);
			txtview = new TextView(ctx);
			txtphase = new TextView(ctx);
			txtday = new TextView(ctx);
			txtview.setMaxLines(1);
			txtphase.setMaxLines(1);
			txtday.setMaxLines(1);
			txtphase.setGravity(Gravity.CENTER);
			txtview.setGravity(Gravity.CENTER);
			txtday.setGravity(Gravity.CENTER);
			// The minimum row height uses the same display threshold: 30 px at or below 320 px,
			// otherwise 70 px.
			if (display.getHeight() <= 320) {
				setMinimumHeight(30);
			} else {
				setMinimumHeight(70);
			}
			txtday.setTextSize(10);
			txtday.setTypeface(null, Typeface.BOLD_ITALIC);
			txtday.setTextColor(Color.BLACK);
			addView(links);
			addView(rechts);
		}
		GregorianCalendar caTime = new GregorianCalendar(TimeZone.getDefault());
		caTime.setTimeInMillis(time);

		// The number of events found for this day chooses the branch below: none, exactly one, or
		// several.
		int anzEvents = super.findEvents(events, time);

		isso = false;
		issa = false;
		backgroundressource = -1;
		// The weekday background and label are set on every call.
		if (caTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			rechts.setBackgroundColor(Color.parseColor("#AA999999"));
			isso = true;
			txtday.setText(ctx.getString(R.string.cal_so));
		} else if (caTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			rechts.setBackgroundColor(Color.parseColor("#AABBBBBB"));
			issa = true;
			txtday.setText(ctx.getString(R.string.cal_sa));
		} else {
			rechts.setBackgroundColor(Color.parseColor("#AADDDDDD"));
			// Monday to Friday share one background and differ only in the label text.
			switch (caTime.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.MONDAY:
				txtday.setText(ctx.getString(R.string.cal_mo));
				break;
			case Calendar.TUESDAY:
				txtday.setText(ctx.getString(R.string.cal_di));
				break;
			case Calendar.WEDNESDAY:
				txtday.setText(ctx.getString(R.string.cal_mi));
				break;
			case Calendar.THURSDAY:
				txtday.setText(ctx.getString(R.string.cal_do));
				break;
			case Calendar.FRIDAY:
				txtday.setText(ctx.getString(R.string.cal_fr));
				break;
			}
		}

		// In these branches, other has no effect on colours; only the own-service branch below
		// reads it.
		if (anzEvents == 0) {
			txtview.setTextColor(Color.BLACK);
			txtphase.setTextColor(Color.parseColor("#AA0000"));

		} else if (anzEvents > 1) { // Mehrere

			backgroundressource = R.drawable.month_mehrere;
			txtview.setTextColor(Color.BLACK);
			txtphase.setTextColor(Color.parseColor("#AA0000"));

		} else { // Einzelnes
			// Case 0 uses the plain drawable, and cases 1 to 3 follow the labels. An unknown code
			// leaves the background at -1 and the colours unchanged.
			switch (whatEvent(events, time)) {

			case 0:
				backgroundressource = R.drawable.aktmonth_ohne;
				txtview.setTextColor(Color.BLACK);
				txtphase.setTextColor(Color.parseColor("#AA0000"));
				break;
			case 1: // Dienst
				backgroundressource = R.drawable.month_dienst;
				txtview.setTextColor(Color.BLACK);
				txtphase.setTextColor(Color.WHITE);
				break;
			case 2: // Urlaub
				backgroundressource = R.drawable.month_frei;
				txtview.setTextColor(Color.BLACK);
				txtphase.setTextColor(Color.parseColor("#AA0000"));
				break;
			case 3:
				backgroundressource = R.drawable.month_other;
				txtview.setTextColor(Color.BLACK);
				txtphase.setTextColor(Color.parseColor("#AA0000"));
				break;
			default:
				break;
			}
		}

		// A lone own service clears the background. With exactly one other event, whatEventOther
		// classifies that event while skipping eigen.title, and its kind sets the background.
		// Three or more events keep the background chosen above.
		if (MyPreferences.getEigeneDiensteAnzeigeKalender(ctx) == true) {
			EigenerDienstHelper eigen = findEigenDienst(events, time);
			if (anzEvents == 1 && eigen != null) { // Nur Eigener Dienst
				if (other == true) { // GRAU
					backgroundressource = -1;
					txtview.setTextColor(Color.WHITE);
					txtphase.setTextColor(Color.RED);
				} else {
					backgroundressource = -1;
					txtview.setTextColor(Color.BLACK);
					txtphase.setTextColor(Color.parseColor("#AA0000"));
				}
			} else if (anzEvents == 2 && eigen != null) { // Eigener Dienst und ein weiteres Ereignis

				switch (whatEventOther(events, time, eigen.title)) {
				case 0:
					if (other == true) { // GRAU
						backgroundressource = R.drawable.othermoth_ohne;
						txtview.setTextColor(Color.WHITE);
						txtphase.setTextColor(Color.RED);
					} else {
						backgroundressource = R.drawable.aktmonth_ohne;
						txtview.setTextColor(Color.BLACK);
						txtphase.setTextColor(Color.parseColor("#AA0000"));
					}
					break;
				case 1: // Dienst
					backgroundressource = R.drawable.month_dienst;
					txtview.setTextColor(Color.BLACK);
					txtphase.setTextColor(Color.parseColor("#AA0000"));
					break;
				case 2: // Urlaub
					backgroundressource = R.drawable.month_frei;
					txtview.setTextColor(Color.BLACK);
					txtphase.setTextColor(Color.parseColor("#AA0000"));
					break;
				case 3: // Sonstige
					backgroundressource = R.drawable.month_other;
					txtview.setTextColor(Color.BLACK);
					txtphase.setTextColor(Color.parseColor("#AA0000"));
					break;
				default:
					break;
				}
			}
		}

		super.setListener(time, phaseName, anzEvents, events, isFree);
		super.setAktDay(day, aktDay, false, false);
		// Ueberstunden
		JUeberstunden ueblogik = new JUeberstunden(ctx);
		Ueberstunden ueb = ueblogik.getDate(caTime.get(Calendar.DAY_OF_MONTH),
				caTime.get(Calendar.MONTH), caTime.get(Calendar.YEAR));

		// Both columns are emptied first: links is rebuilt below, and rechts is refilled with this
		// day's events, so nothing from the previous date remains.
		links.removeAllViews();
		rechts.removeAllViews();
		if (ueb == null || (ueb.rot == 0 && ueb.schwarz == 0)) {
			// txtview may still sit inside oben from an earlier call. It must be detached, because
			// a View can have only one parent and addView would otherwise throw.
			if (txtview.getParent() != null) {
				LinearLayout ll = (LinearLayout) txtview.getParent();
				ll.removeAllViews();
			}
			links.addView(txtday);
			links.addView(txtview);
			links.addView(txtphase);

		} else {
			if (ueb.rot != 0 || ueb.schwarz != 0) {
				// oben is created once and then reused. It wraps its content height, and it is
				// cleared each time before txtview and a freshly created icon are added.
				if (oben == null) {
					oben = new LinearLayout(ctx);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					oben.setLayoutParams(lp2);
					oben.setGravity(Gravity.CENTER);
					oben.setOrientation(LinearLayout.HORIZONTAL);
				}
				oben.removeAllViews();
				txtueb = new ImageView(ctx);
				txtueb.setImageResource(R.drawable.icon_ueb);
				if (txtview.getParent() != null) {
					LinearLayout ll = (LinearLayout) txtview.getParent();
					ll.removeAllViews();
				}
				oben.addView(txtview);
				oben.addView(txtueb);
				links.addView(txtday);
				links.addView(oben);
				links.addView(txtphase);

			}
		}
		// EREIGNISSE
		if (events != null) {
			boolean setZ = false;
			ArrayList<Events> dayEvents = new ArrayList<Events>();
			for (int k = 0; k < events.size(); k++) {
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
				cal.setTimeInMillis(events.get(k).dtstart);
				if (cal.get(Calendar.DAY_OF_MONTH) == maktday
						&& cal.get(Calendar.MONTH) == maktmonth
						&& cal.get(Calendar.YEAR) == maktyear) {
					dayEvents.add(events.get(k));
				}
			}
			Collections.sort(dayEvents);
			for (int k = 0; k < dayEvents.size(); k++) {
				Events e = dayEvents.get(k);
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
				cal.setTimeInMillis(e.dtstart);
				if (cal.get(Calendar.DAY_OF_MONTH) == maktday
						&& cal.get(Calendar.MONTH) == maktmonth
						&& cal.get(Calendar.YEAR) == maktyear) {
					// Each event becomes a 10 sp line. setZ starts as false, so the first row is
					// black on light grey, the second white on grey, and so on.
					TextView txt = new TextView(ctx);
					txt.setPadding(5, 0, 0, 0);
					txt.setTextSize(10);
					// Zeilen abwechselnd dunkel und hell hinterlegen
					if (setZ == true) {
						txt.setBackgroundColor(Color.GRAY);
						txt.setTextColor(Color.WHITE);
						setZ = false;
					} else {
						txt.setTextColor(Color.BLACK);
						txt.setBackgroundColor(Color.LTGRAY);
						setZ = true;
					}
					// A null description is replaced by an empty string on the shared Events
					// object itself, so the text below never shows the word null.
					if (e.description == null) {
						e.description = "";
					}
					// allDay 0 marks a timed event. It is shown with start and end times in the
					// default zone, e.g. "08:00 - 16:30" followed by the clock label, the title,
					// and the description on the next line. All-day events show the all-day label
					// instead of the times.
					if (e.allDay == 0) {
						GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
						cal2.setTimeInMillis(e.dtend);
						txt.setText(new SimpleDateFormat("HH:mm").format(cal.getTime()) + " - "
								+ new SimpleDateFormat("HH:mm").format(cal2.getTime()) + " "
								+ ctx.getString(R.string.message_clock) + " - " + e.title + ":\n"
								+ e.description);
					} else {

						txt.setText(ctx.getString(R.string.message_allday) + " - " + e.title
								+ ":\n" + e.description);
					}

					rechts.addView(txt);
				}
			}
		}
		// Receives links rather than the whole row.
		super.setGeburtstagsAnim(links);

	}

}
