/*
 * Declares initDay, which takes a day number, a phase name, three flags, a time and an Events
 * list.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import de.zalrevex.dienstplanapp.logik.calendar.Events;

import java.util.ArrayList;

public interface IKalenderBaseItem {
	public void initDay(int day,
	    		String phaseName,
	    		boolean aktDay,
	    		long time,
	    		boolean other,
	    		ArrayList<Events> events,
	    		boolean isFree);
}
