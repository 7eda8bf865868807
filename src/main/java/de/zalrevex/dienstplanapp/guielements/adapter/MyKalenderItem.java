/*
 * Builds one cell of a month grid as a vertical LinearLayout in one of three forms, chosen by
 * constructor: a week-number cell, a weekday header cell or a day cell. Each constructor calls
 * setHeight before its init method, because setHeight sets small and mheight, which the init
 * methods then read. Day cells can be refilled through setDay. initDay creates its text views only
 * once. On every call it recomputes the weekend flags, background drawable and text colours from
 * the day's events and the own-service preference. It then rebuilds its children, depending on
 * whether overtime is recorded for that date.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyKalenderItem extends MyKalenderBaseItem implements IKalenderBaseItem {

	/**
	 * True on displays at most 320 px high. setHeight only ever sets it to true, and the init
	 * methods read it to pick smaller text sizes.
	 */
	private boolean small = false;

	/**
	 * Week-number cell. setHeight runs first, so initWeek sees the final small flag and mheight.
	 */
	public MyKalenderItem(Context c, int header_weeknumber, int h) {
		super(c);
		setHeight();
		initWeek(header_weeknumber);
	}

	/**
	 * Day cell. bdays and ui are stored in the inherited fields before initDay runs, so they are
	 * already set during that call.
	 */
	public MyKalenderItem(Context c, int day, String phaseName, boolean isakt,
			long time, boolean other, ArrayList<Events> events,
			ArrayList<BDAYOBJ> bdays, int h, KalenderA ui, boolean isFree) {
		super(c);
		mheight = h;
		mBdays = bdays;
		mUI = ui;
		setHeight();
		initDay(day, phaseName, isakt, time, other, events, isFree);
	}

	public MyKalenderItem(Context c, String header) {
		super(c);
		setHeight();
		initHeader(header);
	}

	/**
	 * Refills a reused day cell with another date. The existing views are kept and only their
	 * content, colours and children change, because initDay builds views only while txtview is
	 * null.
	 */
	public void setDay(int day, String phaseName, boolean isakt, long time,
			boolean other, ArrayList<Events> events, ArrayList<BDAYOBJ> bdays,
			int h, KalenderA ui, boolean isFree) {
		mheight = h;
		mBdays = bdays;
		mUI = ui;
		setHeight();
		initDay(day, phaseName, isakt, time, other, events, isFree);
	}

	/**
	 * Derives the cell height from the display. Screens at most 320 px high get a fixed 30 px and
	 * the small flag. Taller ones get 60% of the height split over 8 rows, e.g. 800 px gives 800 *
	 * 0.6 / 8 = 60.
	 */
	private void setHeight() {
		WindowManager wm = (WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display.getHeight() <= 320) {
			small = true;
			mheight = 30;
		} else {
			double h = (display.getHeight() * 0.6) / 8;
			mheight = (int) h;
		}
	}

	/**
	 * Reuses a week-number cell. Since txtview already exists, initWeek only swaps the text.
	 */
	public void setWeek(int header_weeknumber, int h) {
		setHeight();
		initWeek(header_weeknumber);
	}

	@Override
	public void initDay(int day, String phaseName, boolean aktDay, long time,
			boolean other, ArrayList<Events> events, boolean isFree) {
		// Date parts are taken from time in the device's default time zone. maktday, maktmonth and
		// maktyear keep them for this cell, with the month zero-based as in Calendar.
		GregorianCalendar caTime = new GregorianCalendar(TimeZone.getDefault());
		caTime.setTimeInMillis(time);
		maktday = caTime.get(Calendar.DAY_OF_MONTH);
		maktmonth = caTime.get(Calendar.MONTH);
		maktyear = caTime.get(Calendar.YEAR);
		// Text views and their layout parameters are made only on the first call; later calls
		// through setDay reuse them. txtview gets weight 1, so it takes the spare height above the
		// phase line.
		if (txtview == null) {
			setOrientation(LinearLayout.VERTICAL);
			txtview = new TextView(ctx);
			txtphase = new TextView(ctx);
			txtview.setMaxLines(1);
			txtphase.setMaxLines(1);
			txtphase.setGravity(Gravity.CENTER);
			txtview.setGravity(Gravity.CENTER);
			setMinimumHeight(mheight);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1);
			LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			AbsListView.LayoutParams lp2 = new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);

			setLayoutParams(lp2);
			txtview.setLayoutParams(lp);
			txtphase.setLayoutParams(lp3);

		}
		// The number of events found for this day selects one of three colour branches below: 0,
		// exactly 1, or more than 1.
		int anzEvents = super.findEvents(events, time);

		// Reset on each call, so that a reused cell does not keep the weekend flags or background
		// of the date it showed before.
		isso = false;
		issa = false;
		backgroundressource = -1;
		if (caTime.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			isso = true;
		} else if (caTime.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			issa = true;
		}
		if (anzEvents == 0) {
			// With no events the background stays at -1, and other only switches the colours to a
			// white day number with red phase text.
			if (other == true) { // GRAU
				backgroundressource = -1;
				txtview.setTextColor(Color.WHITE);
				txtphase.setTextColor(Color.RED);
			} else {
				backgroundressource = -1;
				txtview.setTextColor(Color.BLACK);
				txtphase.setTextColor(Color.parseColor("#AA0000"));
			}

		} else if (anzEvents > 1) { // Mehrere

			backgroundressource = R.drawable.month_mehrere;
			txtview.setTextColor(Color.BLACK);
			txtphase.setTextColor(Color.parseColor("#AA0000"));

		} else { // Einzelnes
			// For a single event, its kind picks the drawable. Case 0 uses a plain background that
			// depends on other, and cases 1 to 3 follow the labels. Any other code leaves
			// backgroundressource at -1 and the colours unchanged.
			switch (whatEvent(events, time)) {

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
				txtphase.setTextColor(Color.WHITE);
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

		// When the preference is on, the user's own service does not colour the cell by itself. If
		// it is the only event, the background is cleared. If there is exactly one other event,
		// whatEventOther classifies that event while skipping eigen.title, and its kind sets the
		// background. With three or more events, the background chosen above stays.
		if (MyPreferences.getEigeneDiensteAnzeigeKalender(ctx) == true) {
			EigenerDienstHelper eigen = findEigenDienst(events, time);
			if (anzEvents == 1 && eigen != null) { // Nur Eigener Dienst
				if (other == true) { // GRAU
					backgroundressource = -1;
					txtview.setTextColor(Color.WHITE);
					txtphase.setTextColor(Color.RED);
				} else {
					// txtphase keeps the colour chosen in the branches above.
					backgroundressource = -1;
					txtview.setTextColor(Color.BLACK);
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
		super.setAktDay(day, aktDay, other, small);
		// Ueberstunden
		JUeberstunden ueblogik = new JUeberstunden(ctx);
		// The overtime lookup uses the same day, zero-based month and year as the calendar fields
		// above.
		Ueberstunden ueb = ueblogik.getDate(caTime.get(Calendar.DAY_OF_MONTH),
				caTime.get(Calendar.MONTH), caTime.get(Calendar.YEAR));

		// This cell's children are cleared, so each call shows only the views for the current
		// overtime state.
		removeAllViews();

		if (ueb == null || (ueb.rot == 0 && ueb.schwarz == 0)) {
			// A View can have only one parent, and clearing this cell does not empty an earlier
			// oben row that may still hold txtview. So txtview is detached first; otherwise
			// addView would throw.
			if (txtview.getParent() != null) {
				LinearLayout ll = (LinearLayout) txtview.getParent();
				ll.removeAllViews();
			}
			addView(txtview);
			addView(txtphase);
		} else {

			if (ueb.rot != 0 || ueb.schwarz != 0) {
				// With overtime, txtview and an overtime icon share a horizontal row. The row has
				// weight 1, so it fills the space above txtphase, and it has 4 px of right
				// padding.
				oben = new LinearLayout(ctx);
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1);

				oben.setLayoutParams(lp2);
				oben.setGravity(Gravity.CENTER);
				oben.setPadding(0, 0, 4, 0);
				txtueb = new ImageView(ctx);
				txtueb.setImageResource(R.drawable.icon_ueb);
				oben.removeAllViews();
				oben.setOrientation(LinearLayout.HORIZONTAL);

				if (txtview.getParent() != null) {
					LinearLayout ll = (LinearLayout) txtview.getParent();
					ll.removeAllViews();
				}
				oben.addView(txtview);
				oben.addView(txtueb);
				addView(oben);
				addView(txtphase);
			}

		}
		// Called only after the children are final, with this whole cell as the argument.
		super.setGeburtstagsAnim(this);
	}

	/**
	 * On first use, builds the week-number cell. Positive numbers are shown in cyan at 12 or 10 sp
	 * depending on small. A value of 0 or less leaves the cell blank at the same minimum height.
	 * Later calls only replace the text, which is again blank for non-positive numbers.
	 */
	private void initWeek(int weeknumber) {
		if (txtview == null) {
			txtview = new TextView(ctx);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			AbsListView.LayoutParams lp2 = new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			setLayoutParams(lp2);

			txtview.setLayoutParams(lp);
			txtview.setGravity(Gravity.CENTER);
			// txtphase is touched only if it already exists, since week cells never create one.
			if (txtphase != null)
				txtphase.setMinimumHeight(1);
			if (weeknumber > 0) {
				if (small == false) {
					txtview.setTextSize(12);
				} else {
					txtview.setTextSize(10);
				}
				setMinimumHeight(mheight);
				txtview.setText(String.valueOf(weeknumber));
				txtview.setMinimumHeight(mheight);
			} else {
				setMinimumHeight(mheight);
				txtview.setMinimumHeight(mheight);
			}
			txtview.setTextColor(Color.CYAN);
			addView(txtview);
		} else {
			txtview.setText(weeknumber > 0 ? String.valueOf(weeknumber) : "");
		}
	}

	/**
	 * Builds a weekday header once: bold text at 14 or 12 sp on a semi-transparent dark
	 * background. Labels matching the cal_sa1 and cal_so1 strings get two grey tones, and all
	 * others a light grey. If txtview already exists, nothing changes.
	 */
	private void initHeader(String header) {
		if (txtview == null) {
			txtview = new TextView(ctx);
			if (small == false) {
				txtview.setTextSize(14);
			} else {
				txtview.setTextSize(12);
			}
			txtview.setTypeface(null, Typeface.BOLD);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			AbsListView.LayoutParams lp2 = new AbsListView.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			setLayoutParams(lp2);
			txtview.setLayoutParams(lp);
			txtview.setGravity(Gravity.CENTER);
			if (header.equals(ctx.getString(R.string.cal_sa1))
					|| header.equals(ctx.getString(R.string.cal_so1))) {
				if (header.equals(ctx.getString(R.string.cal_sa1))) {
					txtview.setTextColor(Color.parseColor("#FFBBBBBB"));// GRAY
				} else if (header.equals(ctx.getString(R.string.cal_so1))) {
					txtview.setTextColor(Color.parseColor("#FF999999"));// DUNKEL
				}
			} else {
				txtview.setTextColor(Color.parseColor("#FFDDDDDD"));// WEIS
			}
			setBackgroundColor(Color.parseColor("#88555555"));
			txtview.setMaxLines(1);

			setMinimumHeight(mheight);
			txtview.setMinimumHeight(mheight);
			txtview.setText(header);
			setGravity(Gravity.CENTER);
			addView(txtview);

		}
	}

	/**
	 * Returns the main text view. Each constructor creates it, so it is non-null after
	 * construction.
	 */
	@Override
	public TextView getTextView() {
		return txtview;
	}
}
