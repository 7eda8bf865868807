/*
 * One overtime row: decimal hours for rot and schwarz, date parts and note.
 */
package de.zalrevex.dienstplanapp.logik.database;

public class Ueberstunden {

	public double schwarz;
	public double rot;
	public int day;
	public int month;
	public int year;
	public String notiz;
	
}
