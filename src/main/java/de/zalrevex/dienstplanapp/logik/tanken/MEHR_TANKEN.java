/*
 * Holds the parameters of a price-ordered station list request and turns them into the request URL
 * in toString. The constant pairs map each fuel to its fuel_id value and its display label.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

public class MEHR_TANKEN {
	public static final String MEHR_TANKEN = "http://mehr-tanken.de/list";

	public static final String MEHR_TANKEN_SUPER_E10 = "1";
	public static final String MEHR_TANKEN_SUPER_E5 = "2";
	public static final String MEHR_TANKEN_SUPER_PLUS = "3";
	public static final String MEHR_TANKEN_DIESEL = "4";
	public static final String MEHR_TANKEN_LPG = "12";
	public static final String MEHR_TANKEN_ERDGAS = "13";

	public static final String MEHR_TANKEN_STRING_SUPER_E5 = "Super";
	public static final String MEHR_TANKEN_STRING_SUPER_E10 = "Super E10";
	public static final String MEHR_TANKEN_STRING_SUPER_PLUS = "Super Plus";
	public static final String MEHR_TANKEN_STRING_DIESEL = "Diesel";
	public static final String MEHR_TANKEN_STRING_LPG = "Autogas LPG";
	public static final String MEHR_TANKEN_STRING_ERDGAS = "Erdgas CNG";

	/**
	 * Fixed list of station brand names, ending with the catch-all entry Sonstige.
	 */
	public static final String[] MEHR_TANKEN_NAMEN = new String[] { "Agip", "Aral", "AVIA", "bft", "ESSO", "JET",
			"OIL!", "OMV", "Orlen", "Q1", "Shell", "Star", "Tamoil", "TOTAL", "Westfalen", "HEM", "Raiffeisen",
			"Classic", "ED", "BayWa", "Sprint", "Gulf", "Markant", "ELAN", "Score", "Globus", "Calpam", "BP", "Genol",
			"Avanti", "Lagerhaus", "Q8", "Eni", "Coop", "Migrol", "Agrola", "Sonstige" };

	public String plz = "-1";
	public String fuel_id = null;
	public int radius = -1;
	public String lat = null;
	public String lon = null;
	public final String order = "price"; // FESTSTEHEND
	public final String result = "xml"; // FESTSTEHEND XML

	public MEHR_TANKEN() {

	}

	/**
	 * plz starts as "-1" and so is sent unless set to null, and radius is left out while it is -1.
	 * order and result are final, so every URL ends with order=price&result=xml, and no value is
	 * URL-encoded. Example: plz "12345", fuel_id MEHR_TANKEN_DIESEL and radius 10 give
	 * ?plz=12345&fuel_id=4&radius=10&order=price&result=xml after the base address.
	 */
	public String toString() {
		String url = MEHR_TANKEN + "?"; // Start
		if (plz != null)
			url = url + "plz=" + plz + "&";
		if (fuel_id != null)
			url = url + "fuel_id=" + fuel_id + "&";
		if (radius != -1)
			url = url + "radius=" + String.valueOf(radius) + "&";
		if (lat != null)
			url = url + "lat=" + lat + "&";
		if (lon != null)
			url = url + "lon=" + lon + "&";
		if (order != null)
			url = url + "order=" + order + "&";
		if (result != null)
			url = url + "result=" + result;

		return url;
	}
}
