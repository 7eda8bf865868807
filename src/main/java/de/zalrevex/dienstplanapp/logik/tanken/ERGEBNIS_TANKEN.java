/*
 * Holds one fuel-station price result and gives the order used when results are sorted.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

public class ERGEBNIS_TANKEN implements Comparable<Object> {
	public static final int ID_SPRIT_SUPER10 = 1;
	public static final int ID_SPRIT_SUPER5 = 2;
	public static final int ID_SPRIT_SUPERPLUS = 3;
	public static final int ID_SPRIT_DIESEL = 4;
	public static final int ID_SPRIT_LPG = 5;
	public static final int ID_SPRIT_ERDGAS = 6;

	public String lat = null;
	public String lon = null;
	public int src_id = -1;
	public double preis = -1;
	public int sprit = -1;
	public String addr = null;
	public long lastupdate = -1;
	public String name = null;

	// Sortiert: neueste zuerst, dann guenstigster Preis, dann Name
	// 0 bedeutet, dass beide gleich sind
	public int compareTo(Object other) {
		// Any argument that is not ERGEBNIS_TANKEN throws ClassCastException. When lastupdate and
		// preis are equal, name is compared and must not be null, and a NaN preis fails all three
		// tests and yields 0. Example: lastupdate 200 against 100 gives -1, so the newer one sorts
		// first.
		int res = -1;
		ERGEBNIS_TANKEN rhs = (ERGEBNIS_TANKEN) other; // Cast des Parameters

		if (this.lastupdate > rhs.lastupdate) // dieses Element ist aktueller
		{
			res = -1;
		} else if (this.lastupdate < rhs.lastupdate) {
			res = 1;
		} else // gleich aktuell
		{
			if (this.preis < rhs.preis) {
				res = -1;
			} else if (this.preis > rhs.preis) {
				res = 1;
			} else if (this.preis == rhs.preis) {
				res = this.name.compareTo(rhs.name);
			} else {
				res = 0;
			}
		}
		return res;
	}
}
