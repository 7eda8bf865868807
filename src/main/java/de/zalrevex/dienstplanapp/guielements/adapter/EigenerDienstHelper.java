package de.zalrevex.dienstplanapp.guielements.adapter;

/**
 * Ein eigener Dienst, im Kalender als Termin gefunden: title ist der Termintitel, color die Farbe
 * des eigenen Dienstes ("#RRGGBB" für Color.parseColor).
 */
public class EigenerDienstHelper {
	public String title;
	public String color;
}
