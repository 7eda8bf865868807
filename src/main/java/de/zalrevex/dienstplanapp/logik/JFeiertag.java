/*
 * Computes German public holidays: a Gauss-type formula gives Easter Sunday, and the movable
 * feasts are fixed day offsets from it. isFeiertag checks the fixed-date holidays first and then
 * the Easter-based ones. Every getter builds a new Calendar, so callers may shift the returned
 * value freely.
 */
package de.zalrevex.dienstplanapp.logik;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JFeiertag {
	/**
	 * Worked for 2024: k=20, m=15, s=-13, m becomes 24, a=10, d=4, r=0, og=25, sz=3 and oe=6, so
	 * og+oe=31 gives 31 March.
	 */
	private static Calendar getGaussianEaster(int year) {
		int k, m, s, a, d, r, og, sz, oe, os;
		Calendar cal;

		// Die Osterformel nach Gauss
		k = year / 100;
		m = (3 * k + 3) / 4;
		s = 2 - m;
		m = m + 15 - (8 * k + 13) / 25;
		a = (year) % 19;
		d = (a * 19 + m) % 30;
		// r is 1 only when d is 29, or when d is 28 and a is at least 11; otherwise it is 0.
		r = d / 29 + (d / 28 - d / 29) * (a / 11);
		og = d + 21 - r;
		sz = 7 - ((year / 4) + year + s) % 7;
		oe = 7 - (og - sz) % 7;
		// Ostersonntag ist der (og + oe). März, gezählt ab dem 1. März
		os = og + oe - 1;

		// Only year, month and day are set, so hour and minute keep the current time of day;
		// isFeiertag compares date fields only, so this does not matter there.
		cal = new GregorianCalendar(TimeZone.getDefault());
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, Calendar.MARCH);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DAY_OF_MONTH, os);
		return cal;
	}

	public static Calendar getOstersonntag(int year) {
		return getGaussianEaster(year);
	}

	public static Calendar getPfingstsonntag(int year) {
		Calendar gC = getGaussianEaster(year);
		gC.add(Calendar.DAY_OF_MONTH, 49);
		return gC;
	}

	public static Calendar getPfingstmontag(int year) {
		Calendar gC = getGaussianEaster(year);
		gC.add(Calendar.DAY_OF_MONTH, 50);
		return gC;
	}

	public static Calendar getCHimmelfahrt(int year) {
		Calendar gC = getGaussianEaster(year);
		// 39 days after Easter Sunday is the Thursday of Ascension.
		gC.add(Calendar.DAY_OF_MONTH, 39);
		return gC;
	}

	public static Calendar getKarfreitag(int year) {
		Calendar gC = getGaussianEaster(year);
		gC.add(Calendar.DAY_OF_MONTH, -2);
		return gC;
	}

	public static Calendar getOstermontag(int year) {
		Calendar gC = getGaussianEaster(year);
		gC.add(Calendar.DAY_OF_MONTH, 1);
		return gC;
	}

	/**
	 * mon is zero-based like Calendar.MONTH (January = 0), so passing 12 for December matches
	 * nothing. Returns true for 25 and 26 December, 1 May, 3 October, 1 January, Good Friday,
	 * Easter Monday, Ascension and Whit Monday; Easter Sunday and Pentecost Sunday are not
	 * checked.
	 */
	public static boolean isFeiertag(int day, int mon, int year) {

		if ((mon == Calendar.DECEMBER) && ((day == 25) || (day == 26))) {
			// Weihnachten
			return true;
		} else if ((mon == Calendar.MAY) && (day == 1)) {
			// Tag der Arbeit
			return true;
		} else if ((mon == Calendar.OCTOBER) && (day == 3)) {
			// Tag d. Dt. Einheit
			return true;
		} else if ((mon == Calendar.JANUARY) && (day == 1)) {
			// Neujahr
			return true;
		}

		// These are computed only when no fixed-date holiday matched, and each getter recomputes
		// Easter for the year.
		Calendar pfingstmontag = getPfingstmontag(year);
		Calendar himmelfahrt = getCHimmelfahrt(year);
		Calendar karfreitag = getKarfreitag(year);
		Calendar ostermontag = getOstermontag(year);

		if ((day == pfingstmontag.get(Calendar.DATE))
				&& (mon == pfingstmontag.get(Calendar.MONTH))
				&& (year == pfingstmontag.get(Calendar.YEAR))) {

			return true;
		} else if ((day == himmelfahrt.get(Calendar.DATE))
				&& (mon == himmelfahrt.get(Calendar.MONTH))
				&& (year == himmelfahrt.get(Calendar.YEAR))) {

			return true;
		} else if ((day == karfreitag.get(Calendar.DATE))
				&& (mon == karfreitag.get(Calendar.MONTH))
				&& (year == karfreitag.get(Calendar.YEAR))) {

			return true;
		} else if ((day == ostermontag.get(Calendar.DATE))
				&& (mon == ostermontag.get(Calendar.MONTH))
				&& (year == ostermontag.get(Calendar.YEAR))) {

			return true;
		}

		return false;
	}

}
