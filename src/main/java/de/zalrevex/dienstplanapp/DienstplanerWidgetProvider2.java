/*
 * Draws a month calendar into a home-screen widget: a six-week grid of days, each labelled with
 * its shift-rhythm phase or an own-duty title and coloured by the calendar events that start on
 * that date. onReceive moves the shared month and year for the previous and next actions, then
 * calls onUpdate. onUpdate rebuilds every widget instance: it sets the month title, fills 42 cells
 * through setDays and setDay, and wires the navigation buttons. Month, year, phase logic and
 * widget ids are static and shared by all provider instances. The context, event list and
 * request-code counter belong to one instance. The static helpers match events to a day by the
 * local date of their start time.
 */
package de.zalrevex.dienstplanapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import de.zalrevex.dienstplanapp.guielements.WidgetDialogA;
import de.zalrevex.dienstplanapp.guielements.adapter.EigenerDienstHelper;
import de.zalrevex.dienstplanapp.guielements.adapter.TermineAdapter;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DienstplanerWidgetProvider2 extends AppWidgetProvider {
	/**
	 * Action strings used as intent actions. onReceive compares the incoming action against the
	 * first two; the refresh action needs no branch because every received broadcast ends in a
	 * redraw.
	 */
	public static String ACTION_BEFORE = "calbefore";
	public static String ACTION_NEXT = "calnext";
	public static String ACTION_DIALOG = "opendialog";
	public static String ACTION_REFRESH = "refreshwdg";
	/**
	 * Month uses GregorianCalendar's 0-based numbering; -1 in either field means not yet
	 * initialised, and that same check also creates logik.
	 */
	private static int aktMonth = -1;
	private static int aktYear = -1;
	private Context ctx;
	private static JDplanLogik logik;
	/**
	 * Events of all selected calendars, loaded lazily by the first setDay call of this instance
	 * and reused for every later cell.
	 */
	private ArrayList<Events> list;
	private static final String LOG_TAG = "DienstplanerWidgetProvider2";
	/**
	 * Ids saved by the last onUpdate that received a non-null array; onReceive hands them back
	 * when it forces a redraw.
	 */
	public static int[] IDs;
	/**
	 * Request code for the day-cell click PendingIntents; setDays seeds it and setDay increments
	 * it once per cell.
	 */
	private int counter = 0;

	/**
	 * Cuts a phase name to a short label. A name with exactly three underscore-separated parts
	 * keeps its first part ("F_a_b" gives "F"); otherwise a name longer than five characters keeps
	 * five ("Spaet_1" gives "Spaet"); shorter names pass unchanged.
	 */
	public static String trimPhaseName(String phase) {
		String pname = phase;
		if (phase.indexOf("_") != -1
				&& phase.split("_").length == 3) {
			pname = phase.substring(0, phase.indexOf("_"));
		} else if (phase.length() > 5) {
			pname = phase.substring(0, 5);
		}
		return pname;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget broadcasts, such as updates, to onUpdate
		// before the custom actions are handled here.
		super.onReceive(context, intent);
		if (ctx == null)
			ctx = context;

		// A broadcast can arrive before any onUpdate, so month, year and phase logic are
		// initialised here as well.
		if (aktMonth == -1 || aktYear == -1) {
			GregorianCalendar cal = new GregorianCalendar(
					TimeZone.getDefault());
			cal.setTimeInMillis(System.currentTimeMillis());
			aktMonth = cal.get(GregorianCalendar.MONTH);
			aktYear = cal.get(GregorianCalendar.YEAR);
			logik = new JDplanLogik(context,
					MyPreferences.getDienststelle(context, true));
		}
		if (intent.getAction().equals(ACTION_BEFORE)) {
			aktMonth--;
			// Wraps across the year boundary: month 0 of year Y becomes month 11 of year Y-1; the
			// next branch does the reverse.
			if (aktMonth < GregorianCalendar.JANUARY) {
				aktMonth = GregorianCalendar.DECEMBER;
				aktYear--;
			}
		} else if (intent.getAction().equals(ACTION_NEXT)) {
			aktMonth++;
			if (aktMonth > GregorianCalendar.DECEMBER) {
				aktMonth = GregorianCalendar.JANUARY;
				aktYear++;
			}
		}
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget2layout);
		remoteViews.setTextViewText(R.id.calendermonth, setMonth());

		 // Redraws with the stored ids; onUpdate itself draws every instance the manager reports.
		 onUpdate(context, AppWidgetManager.getInstance(context), IDs);
	}

	/**
	 * Starts with the events of the chosen calendar. When the show-all preference is set, it
	 * appends the events of every other calendar. The result is null when the chosen calendar
	 * gives null and no other calendar has events.
	 */
	private ArrayList<Events> getEvents() {
		ArrayList<Events> list = (JCalendar.readEvents(ctx,
				MyPreferences.getCalenderID(ctx), false));
		if (MyPreferences.getShowAllCalendars(ctx)) {
			ArrayList<Calendar> listcal = JCalendar.getCalendars(ctx);
			if ((listcal != null) && (listcal.size() > 0)) {

				for (int n = 0; n < listcal.size(); n++) {
					// Skips the chosen calendar, because its events are already in the list.
					if (listcal.get(n)._id != MyPreferences
							.getCalenderID(ctx)) {
						ArrayList<Events> listevents = JCalendar
								.readEvents(ctx, listcal.get(n)._id, false);
						if ((listevents != null) && listevents.size() > 0) {

							if (list == null) {
								list = new ArrayList<Events>();
							}

							for (int m = 0; m < listevents.size(); m++) {
								list.add(listevents.get(m));
							}
						}
					}
				}

			}
		}
		return list;
	}

	/**
	 * Builds the localized month name, a line break and the year. It returns an empty string if
	 * aktMonth lies outside 0..11.
	 */
	private String setMonth() {
		String monatTxt = "";

		switch (aktMonth) {
		case GregorianCalendar.JANUARY:
			monatTxt = ctx.getString(R.string.cal_jan) + "\n"
					+ String.valueOf(aktYear);
			break;
		case GregorianCalendar.FEBRUARY:
			monatTxt = ctx.getString(R.string.cal_feb) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.MARCH:
			monatTxt = ctx.getString(R.string.cal_mar) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.APRIL:
			monatTxt = ctx.getString(R.string.cal_apr) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.MAY:
			monatTxt = ctx.getString(R.string.cal_mai) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.JUNE:
			monatTxt = ctx.getString(R.string.cal_jun) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.JULY:
			monatTxt = ctx.getString(R.string.cal_jul) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.AUGUST:
			monatTxt = ctx.getString(R.string.cal_aug) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.SEPTEMBER:
			monatTxt = ctx.getString(R.string.cal_sep) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.OCTOBER:
			monatTxt = ctx.getString(R.string.cal_okt) + "\n"
					+ String.valueOf(aktYear);
			break;

		case GregorianCalendar.NOVEMBER:
			monatTxt = ctx.getString(R.string.cal_nov) + "\n"
					+ String.valueOf(aktYear);
			break;
		case GregorianCalendar.DECEMBER:
			monatTxt = ctx.getString(R.string.cal_dez) + "\n"
					+ String.valueOf(aktYear);
			break;
		}

		return monatTxt;
	}

	/**
	 * Classifies a day like whatEvent but skips events whose title equals the given title, so an
	 * own duty does not decide the colour. The first remaining event on that date gives 1 for a
	 * duty title, 2 for a title equal to DA, AZV or URLAUB or containing DA or AZV, and 3
	 * otherwise. It gives 0 when no such event exists.
	 */
	public static int whatEventOther(Context ctx, ArrayList<Events> list, long time, String title) {
		if (list == null) {
			return 0;
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
		for (int n = 0; n < list.size(); n++) {
			cal.setTimeInMillis(time);
			cal2.setTimeInMillis(list.get(n).dtstart);
			if ((cal.get(GregorianCalendar.DAY_OF_MONTH) == cal2
					.get(GregorianCalendar.DAY_OF_MONTH))
					&& (cal.get(GregorianCalendar.MONTH) == cal2
							.get(GregorianCalendar.MONTH))
					&& (cal.get(GregorianCalendar.YEAR) == cal2
							.get(GregorianCalendar.YEAR)))
				if (title == null ? list.get(n).title != null : !title.equals(list.get(n).title)) {

					// The duty check comes first, so a title that is both a duty and contains DA
					// still yields 1.
					if (TermineAdapter
							.isDienstlich(list.get(n).title, ctx)) {
						return 1;
					} else if ((list.get(n) != null)
							&& (list.get(n).title != null)
							&& (((list.get(n).title.equals(ctx
									.getString(R.string.DA)))
									|| (list.get(n).title.equals(ctx.getString(R.string.AZV)))
									|| (list.get(n).title.equals(ctx.getString(R.string.URLAUB)))
									|| (list.get(n).title.indexOf(ctx.getString(R.string.DA)) != -1) || (list
									.get(n).title.indexOf(ctx
											.getString(R.string.AZV)) != -1)))) {
						return 2;
					} else {
						return 3;
					}

				}
		}
		return 0;
	}

	/**
	 * Builds one day cell and appends it to the given row. Day, month (0-based) and year arrive as
	 * decimal strings. The cell shows the day number and a label: the phase name, an own-duty
	 * title, or a blank.
	 */
	private RemoteViews setDay(RemoteViews views, int row, String day,
			String month, String year, String phase, boolean othermonth,
			boolean freiphase) {
		RemoteViews newView = new RemoteViews(ctx.getPackageName(),
				R.layout.daylayout);
		newView.setTextViewText(R.id.layday, day);
		newView.setInt(R.id.layph, "setBackgroundColor",
				Color.parseColor("#00000000"));
		// Only the date fields are set, so the time of day stays at now; every later comparison
		// uses only day, month and year.
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.set(Integer.parseInt(year), Integer.parseInt(month),
				Integer.parseInt(day));

		if (list == null) {
			list = getEvents();
		}

		int anzEvents = findEvents(list, cal.getTimeInMillis());
		// With own duties shown, a day whose events include an own duty shows that duty's title,
		// with the duty's colour behind the label. Otherwise it falls back to the phase label used
		// when the preference is off.
		if (MyPreferences.getEigeneDiensteAnzeigeKalender(ctx)) {
			if (anzEvents > 0) {
				// geht raus wenn eigener Dienst gefunden wurde
				EigenerDienstHelper eigenerDienst = findEigenDienst(ctx, list,
						cal.getTimeInMillis());
				if (eigenerDienst == null) {
					// Switch HiderDRhythmus
					if (!MyPreferences.getHideRhythm(ctx)) {
						if (MyPreferences.getHideFree(ctx) && freiphase) {
							newView.setTextViewText(R.id.layph, " ");
						} else {
							newView.setTextViewText(R.id.layph,
									trimPhaseName(phase));
						}
					} else {
						newView.setTextViewText(R.id.layph, " ");
					}
				} else {
					if (MyPreferences.getHideFree(ctx) && freiphase) {
						newView.setTextViewText(R.id.layph, " ");
					} else {
						
						// The title is cut to five characters before trimPhaseName, so the
						// three-part underscore rule only sees those five characters.
						if(eigenerDienst.title.length()>5){
							newView.setTextViewText(R.id.layph,
									trimPhaseName(eigenerDienst.title.substring(0,5)));
						}
						else{
							newView.setTextViewText(R.id.layph,
									trimPhaseName(eigenerDienst.title));
						}
						
					}
					// eigenerDienst.color comes from the saved own duties and must be a format
					// Color.parseColor accepts.
					newView.setInt(R.id.layph, "setBackgroundColor",
							Color.parseColor(eigenerDienst.color));

				}
			} else {
				if (!MyPreferences.getHideRhythm(ctx)) {
					if (MyPreferences.getHideFree(ctx) && freiphase) {
						newView.setTextViewText(R.id.layph, " ");
					} else {
						newView.setTextViewText(R.id.layph,
								trimPhaseName(phase));
					}
				} else {
					newView.setTextViewText(R.id.layph, " ");
				}
			}
		} else {
			if (!MyPreferences.getHideRhythm(ctx)) {
				if (MyPreferences.getHideFree(ctx) && freiphase) {
					newView.setTextViewText(R.id.layph, " ");
				} else {
					newView.setTextViewText(R.id.layph, trimPhaseName(phase));
				}
			} else {
				newView.setTextViewText(R.id.layph, " ");
			}
		}

		// -1 means no background colour is applied to the cell.
		int backgroundcolor = -1;
		if (anzEvents != 0) {
			// Several events on one day always give translucent yellow, whatever their kinds.
			if (anzEvents > 1) {
				backgroundcolor = Color.parseColor("#77ffff00");
				newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
				newView.setInt(R.id.layph, "setTextColor",
						MyPreferences.OpposeColor(backgroundcolor));
			} else {
				// A single event is coloured by kind: red for duty, green for DA/AZV/vacation,
				// cyan for other. Kind 0 here means the event has a null title, so only the text
				// colours change.
				switch (whatEvent(ctx, list, cal.getTimeInMillis())) {
				case 0:
					if (othermonth) {
						newView.setInt(R.id.layday, "setTextColor",
								Color.WHITE);
						newView.setInt(R.id.layph, "setTextColor", Color.RED);
					} else {
						newView.setInt(R.id.layday, "setTextColor",
								Color.BLACK);
						newView.setInt(R.id.layph, "setTextColor",
								Color.parseColor("#AA0000"));
					}
					break;
				case 1:
					backgroundcolor = Color.parseColor("#77ff0000");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				case 2:
					backgroundcolor = Color.parseColor("#7700ff00");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				case 3:
					backgroundcolor = Color.parseColor("#7700ffff");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				}
			}
		}
		// The border drawable is set first. RemoteViews applies actions in order, so a background
		// colour set further down replaces it.
		if (othermonth) {
			newView.setInt(R.id.daylayout, "setBackgroundResource",
					R.drawable.rounded_border4);
		} else {
			newView.setInt(R.id.daylayout, "setBackgroundResource",
					R.drawable.rounded_border3);
		}


		// Second pass for own duties. A day whose only event is the own duty gets Color.WHITE,
		// which is the int -1 and equals the sentinel, so no background colour is applied. With
		// two or more events, the other events decide the colour; for example, an own duty plus
		// one vacation entry turns green instead of yellow.
		if (MyPreferences.getEigeneDiensteAnzeigeKalender(ctx)) {
			EigenerDienstHelper eigenerDienst = findEigenDienst(ctx, list,
					cal.getTimeInMillis());
			if (anzEvents == 1 && eigenerDienst != null) {
				backgroundcolor = Color.WHITE;
			} else if (anzEvents >= 2 && eigenerDienst != null) {
				switch (whatEventOther(ctx, list, cal.getTimeInMillis(), eigenerDienst.title)) {
				case 0:
					if (othermonth) {
						newView.setInt(R.id.layday, "setTextColor",
								Color.WHITE);
						newView.setInt(R.id.layph, "setTextColor", Color.RED);
					} else {
						newView.setInt(R.id.layday, "setTextColor",
								Color.BLACK);
						newView.setInt(R.id.layph, "setTextColor",
								Color.parseColor("#AA0000"));
					}
					break;
				case 1:
					backgroundcolor = Color.parseColor("#77ff0000");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				case 2:
					backgroundcolor = Color.parseColor("#7700ff00");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				case 3:
					backgroundcolor = Color.parseColor("#7700ffff");
					newView.setInt(R.id.layday, "setTextColor", Color.BLACK);
					newView.setInt(R.id.layph, "setTextColor",
							MyPreferences.OpposeColor(backgroundcolor));
					break;
				}
			}
		}

		if (backgroundcolor != -1) {

			newView.setInt(R.id.daylayout, "setBackgroundColor",
					backgroundcolor);

		}

		// Tapping the cell opens WidgetDialogA with the day, the 0-based month and the year as
		// strings.
		Intent idialog = new Intent(ctx, WidgetDialogA.class);
		idialog.putExtra("DAY", day);
		idialog.putExtra("MONTH", month);
		idialog.putExtra("YEAR", year);
		idialog.setAction(ACTION_DIALOG);
		// Intents that differ only in extras count as equal, so every cell needs its own request
		// code. Otherwise FLAG_UPDATE_CURRENT would make all cells share the last cell's extras.
		newView.setOnClickPendingIntent(
				R.id.daylayout,
				PendingIntent.getActivity(ctx, counter, idialog,
						PendingIntent.FLAG_UPDATE_CURRENT));
		counter++;
		views.addView(row, newView);
		return views;
	}

	/**
	 * Counts the events whose start falls on the same local date as time. A null list counts as 0.
	 */
	public static int findEvents(ArrayList<Events> list, long time) {
		if (list == null) {
			return 0;
		}
		int i = 0;
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
		for (int n = 0; n < list.size(); n++) {
			cal.setTimeInMillis(time);
			cal2.setTimeInMillis(list.get(n).dtstart);
			if ((cal.get(GregorianCalendar.DAY_OF_MONTH) == cal2
					.get(GregorianCalendar.DAY_OF_MONTH))
					&& (cal.get(GregorianCalendar.MONTH) == cal2
							.get(GregorianCalendar.MONTH))
					&& (cal.get(GregorianCalendar.YEAR) == cal2
							.get(GregorianCalendar.YEAR))) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Walks the day's events in list order and returns the first whose title matches an own-duty
	 * name, ignoring case, together with that duty's colour. It returns null if there is no match,
	 * and also when the own-duty list is null and any event falls on that date.
	 */
	public static EigenerDienstHelper findEigenDienst(Context ctx, ArrayList<Events> list,
			long time) {
		if (list == null) {
			return null;
		}
		ArrayList<JEigenTermin> listEigen = MyPreferences
				.getEigeneTermineList(ctx);
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
		for (int n = 0; n < list.size(); n++) {
			cal.setTimeInMillis(time);
			cal2.setTimeInMillis(list.get(n).dtstart);
			if ((cal.get(GregorianCalendar.DAY_OF_MONTH) == cal2
					.get(GregorianCalendar.DAY_OF_MONTH))
					&& (cal.get(GregorianCalendar.MONTH) == cal2
							.get(GregorianCalendar.MONTH))
					&& (cal.get(GregorianCalendar.YEAR) == cal2
							.get(GregorianCalendar.YEAR))) {
				if (listEigen != null) {
					for (int m = 0; m < listEigen.size(); m++) {
						if (list.get(n).title != null && listEigen.get(m).name != null && (list.get(n).title
								.equalsIgnoreCase(listEigen.get(m).name))) {
							EigenerDienstHelper tmp = new EigenerDienstHelper();
							tmp.title = list.get(n).title;
							tmp.color = listEigen.get(m).color;
							return tmp;
						}
					}
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first non-null event on that date decides the result. If that event has a null
	 * title, the result is 0 even when later events on the same day have titles.
	 */
	public static int whatEvent(Context ctx, ArrayList<Events> list, long time) {
		if (list == null) {
			return 0;
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		GregorianCalendar cal2 = new GregorianCalendar(TimeZone.getDefault());
		for (int n = 0; n < list.size(); n++) {
			if (list.get(n) != null) {
				cal.setTimeInMillis(time);
				cal2.setTimeInMillis(list.get(n).dtstart);
				if ((cal.get(GregorianCalendar.DAY_OF_MONTH) == cal2
						.get(GregorianCalendar.DAY_OF_MONTH))
						&& (cal.get(GregorianCalendar.MONTH) == cal2
								.get(GregorianCalendar.MONTH))
						&& (cal.get(GregorianCalendar.YEAR) == cal2
								.get(GregorianCalendar.YEAR))) {
					if (list.get(n).title != null) {
						if (TermineAdapter.isDienstlich(list.get(n).title, ctx)) {
							return 1;
						} else if ((list.get(n) != null)
								&& (list.get(n).title != null)
								&& (((list.get(n).title.equals(ctx.getString(R.string.DA)))
										|| (list.get(n).title.equals(ctx.getString(R.string.AZV)))
										|| (list.get(n).title.equals(ctx.getString(R.string.URLAUB)))
										|| (list.get(n).title.indexOf(ctx.getString(R.string.DA)) != -1) || (list
										.get(n).title.indexOf(ctx.getString(R.string.AZV)) != -1)))) {
							return 2;
						} else {
							return 3;
						}

					} else {
						return 0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Fills six rows of seven cells, starting on the Monday on or before the 1st of aktMonth, and
	 * stepping one day per cell.
	 */
	private RemoteViews setDays(RemoteViews views) {
		GregorianCalendar calDate = new GregorianCalendar(TimeZone.getDefault());
		calDate.set(GregorianCalendar.MONTH, aktMonth);
		calDate.set(GregorianCalendar.YEAR, aktYear);
		calDate.set(GregorianCalendar.DAY_OF_MONTH, 1);
		int minusday = 0;
		boolean othermonth = true;
		// The offset goes back to Monday. For example, if the 1st is a Wednesday, the offset is -2
		// and the grid starts two days earlier in the previous month. Only a Monday start marks
		// the first cell as part of the current month.
		switch (calDate.get(GregorianCalendar.DAY_OF_WEEK)) {
		case GregorianCalendar.MONDAY: // Montag
			minusday = 0;
			othermonth = false;
			break;
		case GregorianCalendar.TUESDAY: // Dienstag
			minusday = -1;

			break;
		case GregorianCalendar.WEDNESDAY: // Mittwoch
			minusday = -2;

			break;
		case GregorianCalendar.THURSDAY: // Donnerstag
			minusday = -3;

			break;
		case GregorianCalendar.FRIDAY: // Freitag
			minusday = -4;

			break;
		case GregorianCalendar.SATURDAY: // Samstag
			minusday = -5;

			break;
		case GregorianCalendar.SUNDAY: // Sonntag
			minusday = -6;

			break;
		}
		calDate.add(GregorianCalendar.DAY_OF_MONTH, minusday);

		int rowid = -1;
		boolean changed = false;
		// Seeds the request codes from the current time in ten-second steps; each cell then takes
		// the next value.
		counter = (int) (System.currentTimeMillis() / 10000);
		for (int n = 0; n < 42; n++) {
			// Every seventh cell switches to the next row container and empties it first. Without
			// the clearing, each redraw would append seven more cells to the row.
			switch (n) {
			case 0: // ROW1
				rowid = R.id.layoutka_row1;
				views.removeAllViews(rowid);
				break;
			case 7: // ROW2
				rowid = R.id.layoutka_row2;
				views.removeAllViews(rowid);
				break;
			case 14: // ROW3
				rowid = R.id.layoutka_row3;
				views.removeAllViews(rowid);
				break;
			case 21: // ROW4
				rowid = R.id.layoutka_row4;
				views.removeAllViews(rowid);
				break;
			case 28: // ROW5
				rowid = R.id.layoutka_row5;
				views.removeAllViews(rowid);
				break;
			case 35: // ROW6
				rowid = R.id.layoutka_row6;
				views.removeAllViews(rowid);
				break;
			}
			Define_Phase ph = logik.getPhaseOfDate(
					calDate.get(GregorianCalendar.DAY_OF_MONTH),
					calDate.get(GregorianCalendar.MONTH),
					calDate.get(GregorianCalendar.YEAR));
			GregorianCalendar calAkt = new GregorianCalendar(
					TimeZone.getDefault());
			calAkt.setTimeInMillis(System.currentTimeMillis());

			// The first 1 reached marks the start of the displayed month; changed keeps this from
			// firing again for the next month's 1.
			if (othermonth
					&& (calDate.get(GregorianCalendar.DAY_OF_MONTH) == 1)
					&& (!changed)) {
				othermonth = false;
			}
			// The next month's 1 can only appear from cell 28 on. For example, in a 30-day month
			// starting on a Sunday, days 1 to 30 fill cells 6 to 35, so cell 36 is the next
			// month's 1 and is marked as other month.
			if ((n >= 28)
					&& (calDate.get(GregorianCalendar.DAY_OF_MONTH) == 1)) {
				othermonth = true;
				changed = true;
			}
			boolean freiphase = false;
			// A phase whose begin and end are both 0 counts as free; with hide-free set, setDay
			// then shows a blank label.
			if (ph.begin == 0 && ph.ende == 0) {
				freiphase = true;
			}

			views = setDay(views, rowid, String.valueOf(calDate
					.get(GregorianCalendar.DAY_OF_MONTH)), String
					.valueOf(calDate.get(GregorianCalendar.MONTH)), String
					.valueOf(calDate.get(GregorianCalendar.YEAR)), ph.name,
					othermonth, freiphase);

			calDate.add(GregorianCalendar.DAY_OF_MONTH, 1);
		}

		return views;
	}

	/**
	 * Saves the ids, initialises the shared month state if needed, then fully rebuilds every
	 * instance of this provider that the manager reports. Because the month is static, every
	 * instance shows the same month.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (appWidgetIds != null)
			IDs = appWidgetIds;

		if (ctx == null)
			ctx = context;
		if (aktMonth == -1 || aktYear == -1) {
			GregorianCalendar cal = new GregorianCalendar(
					TimeZone.getDefault());
			cal.setTimeInMillis(System.currentTimeMillis());
			aktMonth = cal.get(GregorianCalendar.MONTH);
			aktYear = cal.get(GregorianCalendar.YEAR);
			logik = new JDplanLogik(context,
					MyPreferences.getDienststelle(context, true));
		}
		ComponentName thisWidget = new ComponentName(
				context, DienstplanerWidgetProvider2.class);
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : allWidgetIds) {
			RemoteViews remoteViews = new RemoteViews(
					context.getPackageName(), R.layout.widget2layout);
			remoteViews.setTextViewText(R.id.calendermonth,
					setMonth());

			// Each instance rebuilds all 42 cells; the event list loaded for the first instance is
			// reused for the rest.
			remoteViews = setDays(remoteViews);

			// Register an onClickListener

			Intent intentbefore = new Intent(context,
					DienstplanerWidgetProvider2.class);
			intentbefore.setAction(ACTION_BEFORE);

			Intent intentnext = new Intent(context,
					DienstplanerWidgetProvider2.class);
			intentnext.setAction(ACTION_NEXT);

			Intent intentrefresh = new Intent(context,
					DienstplanerWidgetProvider2.class);
			intentrefresh.setAction(ACTION_REFRESH);

			// All three broadcasts use request code 0 but carry different actions, so they stay
			// three distinct PendingIntents, each handled by onReceive.
			remoteViews.setOnClickPendingIntent(R.id.calenderrefresh,
					PendingIntent.getBroadcast(context, 0, intentrefresh, 0));
			remoteViews.setOnClickPendingIntent(R.id.calenderbefore,
					PendingIntent.getBroadcast(context, 0, intentbefore, 0));
			remoteViews.setOnClickPendingIntent(R.id.calendernext,
					PendingIntent.getBroadcast(context, 0, intentnext, 0));

			// Replaces the widget's whole view; the row containers were cleared in setDays, so no
			// cells from earlier builds remain.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}

	}

}
