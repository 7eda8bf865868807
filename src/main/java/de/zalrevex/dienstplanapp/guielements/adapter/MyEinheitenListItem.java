/*
 * Builds one horizontal list row for a Dienststelle on a given date: a status icon on the left
 * and, stacked beside it, the Dienststelle name and a line describing that day's phase. The
 * constructor stores the date and name, creates the child views, then lets init() fill them. init
 * asks a JDplanLogik for the phase of that date and of the day before, and picks the icon by
 * comparing the date with today and, for today, the clock with the phase times. When the logik
 * rejects the Dienststelle, the constructor throws instead of finishing the row.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MyEinheitenListItem extends LinearLayout {

	private LinearLayout linInfos;

	private ImageView imgEdit;

	private TextView txtviewinfos;
	private TextView txtviewtitle;
	private Context ctx;

	private String mDst;
	private int mYear;
	private int mMonth;
	private int mDay;

	public MyEinheitenListItem(Context context, String dst, int day, int mon,
			int year) throws Exception {
		super(context);
		ctx = context;
		mDay = day;
		mMonth = mon;
		mYear = year;
		mDst = dst;

		this.setOrientation(HORIZONTAL);
		linInfos = new LinearLayout(context);
		imgEdit = new ImageView(ctx);

		txtviewtitle = new TextView(ctx);
		txtviewinfos = new TextView(ctx);

		// The fields and views above must exist before init runs, because init reads the date and
		// name and configures these views; a false result means setDienststelle refused mDst.
		if (!init()) {
			throw new Exception("keine Dienststellen");
		}

		Display display = ((WindowManager) ctx
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.setMinimumWidth(display.getWidth());

		addView(imgEdit);
		addView(linInfos);

		linInfos.addView(txtviewtitle);
		linInfos.addView(txtviewinfos);
	}

	private boolean init() {
		this.linInfos.setOrientation(VERTICAL);
		this.linInfos.setPadding(10, 0, 0, 0);

		txtviewtitle.setTextSize(15);
		txtviewtitle.setTextColor(Color.WHITE);
		txtviewtitle.setTypeface(null, Typeface.BOLD);
		txtviewtitle.setText(mDst);

		JDplanLogik logik = new JDplanLogik(ctx);

		// Everything below depends on the logik accepting this Dienststelle; when it does not,
		// init skips all icon and info setup and returns false.
		boolean res = logik.setDienststelle(mDst);
		if (res) {

			// MONAT - VON 0 bIS 11; JANUAR = 0;
			Define_Phase ph = logik.getPhaseOfDate(mDay, mMonth, mYear);

			GregorianCalendar calDate = new GregorianCalendar(TimeZone
					.getDefault());
			calDate.set(mYear, mMonth, mDay);
			GregorianCalendar calAkt = new GregorianCalendar(TimeZone
					.getDefault());
			calAkt.setTimeInMillis(System.currentTimeMillis());

			this.imgEdit.setMinimumWidth(30);
			this.imgEdit.setMaxWidth(30);
			this.imgEdit.setPadding(5, 5, 0, 0);
			// Compares year, then month, then day against the current date: an earlier date gets
			// the frei icon, a later one nochdienst, and only today goes on to the clock check.
			if (calAkt.get(Calendar.YEAR) > mYear) {
				// Vergangenheit
				this.imgEdit.setImageResource(R.drawable.frei);

			} else if (calAkt.get(Calendar.YEAR) < mYear) {
				// Zukunft
				this.imgEdit.setImageResource(R.drawable.nochdienst);
			} else if (calAkt.get(Calendar.YEAR) == mYear) {
				if (calAkt.get(Calendar.MONTH) > mMonth) {
					// Vergangenheit
					this.imgEdit.setImageResource(R.drawable.frei);

				} else if (calAkt.get(Calendar.MONTH) < mMonth) {
					// Zukunft
					this.imgEdit.setImageResource(R.drawable.nochdienst);
				} else if (calAkt.get(Calendar.MONTH) == mMonth) {

					// Gleicher Monat
					if (calAkt.get(Calendar.DAY_OF_MONTH) > mDay) {
						// Vergangenheit
						this.imgEdit.setImageResource(R.drawable.frei);

					} else if (calAkt.get(Calendar.DAY_OF_MONTH) < mDay) {
						// Zukunft
						this.imgEdit.setImageResource(R.drawable.nochdienst);
					}

					// Gleicher Tag
					else if (calAkt.get(Calendar.DAY_OF_MONTH) == mDay) {

						// A begin of 0 marks a phase without working time, so today shows frei.
						if (ph.begin == 0) {
							this.imgEdit.setImageResource(R.drawable.frei);
						} else {
							// Zeit checken
							int hh = calAkt.get(Calendar.HOUR_OF_DAY);
							int mm = calAkt.get(Calendar.MINUTE);

							String bgTime = String.valueOf(ph.begin);

							int phhh = 0;
							int phmm = 0;

							// begin and ende are HHMM integers without a leading zero: 630 becomes
							// "630", hour 6 and minute 30, while 1415 gives hour 14 and minute 15.
							if (bgTime.length() == 3) {

								phhh = Integer.parseInt(bgTime.substring(0, 1));
								phmm = Integer.parseInt(bgTime.substring(1));
							} else {
								phhh = Integer.parseInt(bgTime.substring(0, 2));
								phmm = Integer.parseInt(bgTime.substring(2));
							}

							String endTime = String.valueOf(ph.ende);

							int phendhhh = 0;
							int phendmmm = 0;

							if (endTime.length() == 3) {

								phendhhh = Integer.parseInt(endTime.substring(
										0, 1));
								phendmmm = Integer
										.parseInt(endTime.substring(1));
							} else {
								phendhhh = Integer.parseInt(endTime.substring(
										0, 2));
								phendmmm = Integer
										.parseInt(endTime.substring(2));
							}

							// Jetzt Zeit checken
							if (hh > phhh) {
								// Past the start hour: after the end hour the shift is over,
								// except for N and N2, whose end lies on the next morning; in the
								// end hour the minutes decide. Example: begin 600, ende 1400, now
								// 15:10 gives feierabend; phase N from 2200 to 600 at 23:00 stays
								// dienst.
								if (hh > phendhhh
										&& !ph.name.equalsIgnoreCase("N")
										&& !ph.name.equalsIgnoreCase("N2")) {
									this.imgEdit
											.setImageResource(R.drawable.feierabend); // feierabend
								} else if (hh == phendhhh) {
									if (mm < phendmmm
											|| ph.name.equalsIgnoreCase("N")
											|| ph.name.equalsIgnoreCase("N2")) {
										this.imgEdit
												.setImageResource(R.drawable.dienst);
									} else {
										this.imgEdit
												.setImageResource(R.drawable.feierabend);
									}
								} else {
									this.imgEdit
											.setImageResource(R.drawable.dienst); // zur
									// Arbeit
								}
							} else if (hh < phhh) {
								// Before the start hour the shift has not begun; within the start
								// hour dienst shows from the start minute on.
								this.imgEdit
										.setImageResource(R.drawable.nochdienst); // noch
								// nicht
								// Dienst
							} else if (hh == phhh) {
								if (mm > phmm) {
									this.imgEdit
											.setImageResource(R.drawable.dienst);
								} else if (mm < phmm) {
									this.imgEdit
											.setImageResource(R.drawable.nochdienst);
								} else if (mm == phmm) {
									// also gleiche Zeit
									this.imgEdit
											.setImageResource(R.drawable.dienst);
								}

							}

						}// Ende else
					}// Ende gleiches Datum
				}
			}

			txtviewinfos.setTextColor(Color.LTGRAY);
			this.txtviewinfos.setTextSize(13);

			String info = "";

			// A working phase reads message_phase, the name and its times as H:MM, so begin 630
			// and ende 1400 give "6:30 - 14:00"; a phase with begin 0 reads message_free with the
			// name in brackets.
			if (ph.begin != 0) {
				info += ctx.getString(R.string.message_phase) + ": "
						+ ph.name;

				info += " (";

				String bgTime = String.valueOf(ph.begin);
				if (bgTime.length() == 3) {
					bgTime = bgTime.substring(0, 1) + ":"
							+ bgTime.substring(1);
				} else {
					bgTime = bgTime.substring(0, 2) + ":"
							+ bgTime.substring(2);
				}

				String endTime = String.valueOf(ph.ende);
				if (endTime.length() == 3) {
					endTime = endTime.substring(0, 1) + ":"
							+ endTime.substring(1);

				} else {
					endTime = endTime.substring(0, 2) + ":"
							+ endTime.substring(2);

				}
				info += bgTime;
				info += " - " + endTime;
				info += " " + ctx.getString(R.string.message_clock) + ")";

			} else {
				// Overrides whatever the date comparison chose, so a free phase shows frei on
				// past, future and current days alike.
				this.imgEdit.setImageResource(R.drawable.frei);
				info += ctx.getString(R.string.message_free) + " (" + ph.name
						+ ")";
			}

			txtviewinfos.setText(info);

			GregorianCalendar calVortag = new GregorianCalendar(
					TimeZone.getDefault());
			calVortag.set(mYear, mMonth, mDay);
			// Calendar.add rolls over month and year, so day 1 of month 0 becomes day 31 of month
			// 11 of the year before for the previous-day lookup.
			calVortag.add(Calendar.DAY_OF_MONTH, -1);

			int day_1 = calVortag.get(Calendar.DAY_OF_MONTH);
			int mon_1 = calVortag.get(Calendar.MONTH);
			int year_1 = calVortag.get(Calendar.YEAR);

			Define_Phase schlafbeforephase = logik.getPhaseOfDate(day_1,
					mon_1, year_1);
			/**
			 * HIER DIE MORGEN-PHASE-ICONS ---> SCHLAFSMILEY (nur für heute, da nach der Uhrzeit)
			 */
			if (calAkt.get(Calendar.YEAR) == mYear && calAkt.get(Calendar.MONTH) == mMonth
					&& calAkt.get(Calendar.DAY_OF_MONTH) == mDay
					&& (schlafbeforephase.name.equalsIgnoreCase("N")
					|| schlafbeforephase.name.equalsIgnoreCase("N2"))) {
				// When yesterday was a night phase, today's icon follows the clock: after N it
				// shows dienst until 06:00 and schlaf from then on, after N2 the switch is at
				// 04:00. This runs after every other icon choice, so it wins over them.
				if ((schlafbeforephase.name.equalsIgnoreCase("N") && calAkt
						.get(Calendar.HOUR_OF_DAY) >= 6)
						|| (schlafbeforephase.name.equalsIgnoreCase("N2") && calAkt
								.get(Calendar.HOUR_OF_DAY) >= 4)) {
					this.imgEdit.setImageResource(R.drawable.schlaf);

				} else {
					this.imgEdit.setImageResource(R.drawable.dienst);
				}
			}

			return true;
		} // Ende if auswahl einheit

		return false;
	}

}
