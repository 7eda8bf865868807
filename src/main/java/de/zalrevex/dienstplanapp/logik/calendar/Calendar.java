package de.zalrevex.dienstplanapp.logik.calendar;

/**
 * Ein Kalender des Calendar-Providers (Spalten _id und name).
 */
public class Calendar {
	public int _id;
	public String name;
}
