/*
 * Builds the URLs for a fuel-price radius search: the caller sets the public fields, and toString
 * assembles the search URL. When searchid is unset, toString also creates and stores an id, so
 * getCustompoiurl gives a URL with the same id only after toString has run.
 */
package de.zalrevex.dienstplanapp.logik.tanken;

public class CLEVER_TANKEN {

	public static final String CLEVER_TANKEN = "http://www.clever-tanken.de/umkreisergebnis.asp";
	/**
	 * Values sent as the sprit parameter; the STRING_ constants below are the matching display
	 * labels.
	 */
	public static final String CLEVER_TANKEN_SUPER_E5 = "SuperE5";
	public static final String CLEVER_TANKEN_SUPER_E10 = "Super";
	public static final String CLEVER_TANKEN_SUPER_PLUS = "SuperPlus";
	public static final String CLEVER_TANKEN_DIESEL = "Diesel";
	public static final String CLEVER_TANKEN_LPG = "Autogas";
	public static final String CLEVER_TANKEN_ERDGAS = "Erdgas";

	public static final String CLEVER_TANKEN_STRING_SUPER_E5 = "Super";
	public static final String CLEVER_TANKEN_STRING_SUPER_E10 = "Super E10";
	public static final String CLEVER_TANKEN_STRING_SUPER_PLUS = "Super Plus";
	public static final String CLEVER_TANKEN_STRING_DIESEL = "Diesel";
	public static final String CLEVER_TANKEN_STRING_LPG = "Autogas LPG";
	public static final String CLEVER_TANKEN_STRING_ERDGAS = "Erdgas CNG";

	public String ort = "-1";
	public String sprit = null;
	public int startr = -1;
	public String starty = null;
	public String startx = null;
	public String searchid = null;
	public final String alc = "1";
	public final String custompoiurl = "umkreisergebnis_data.asp%3Fid%3D";

	public String getCustompoiurl() {
		return "http://www.clever-tanken.de/umkreisergebnis_data.asp?id=" + searchid;
	}

	public String toString() {
		String url = CLEVER_TANKEN + "?"; // Start
		if (ort != null)
			url = url + "ort=" + ort + "&";
		if (sprit != null)
			url = url + "sprit=" + sprit + "&";
		if (startr != -1)
			url = url + "startr=" + String.valueOf((startr * 1000 + 500)) + "&";
		if (starty != null)
			url = url + "starty=" + starty + "&";
		if (startx != null)
			url = url + "startx=" + startx + "&";

		if (searchid == null) {
			searchid = String.valueOf(System.currentTimeMillis());
			// Keeps the last 8 digits of the millisecond clock and stores them in the field, so
			// later calls and getCustompoiurl reuse the same id.
			searchid = searchid.substring((searchid.length() - 8));
		}

		if (searchid != null)
			url = url + "searchid=" + searchid + "&";
		// alc and custompoiurl are final, so both always appear, and the escaped data path plus
		// the id ends the URL without a trailing ampersand.
		if (alc != null)
			url = url + "alc=" + alc + "&";
		if (custompoiurl != null)
			url = url + "custompoiurl=" + custompoiurl + searchid;

		return url;
	}

}
