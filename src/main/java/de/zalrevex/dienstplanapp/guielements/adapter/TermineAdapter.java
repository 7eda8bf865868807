/*
 * Supplies the calendar event list. The constructor runs buildList once, which reads events from
 * the calendar set in preferences and, when the show-all setting is on, from every other calendar.
 * It then filters the events by mode and wraps each in a MyTerminListItem row, sorted by start
 * time. getView hands back these prebuilt rows, so the list's content is fixed at construction.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public class TermineAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Stays null when no events could be read; getCount then reports 0.
     */
    MyTerminListItem[] items;
    private String mywahlstr;
    /**
     * Filter mode: 0 keeps only titles found in mywahlstr, 1 drops service-related events, and any
     * other value keeps all events.
     */
    private int mIntwahl;

    public TermineAdapter(Context con, int wahl, String wahlstr) {
        super();

        mywahlstr = wahlstr;

        mContext = con;
        mIntwahl = wahl;

        buildList();
    }

    /**
     * True when the title matches LEHRGANG, ALARMDIENST, DZV or DISPO case-insensitively, or when
     * KalenderA.isTerminArtDienstlich accepts it; a null title always gives false.
     */
    public static boolean isDienstlich(String title, Context ctx) {
        if (title != null && (title.equalsIgnoreCase(ctx
                .getString(R.string.LEHRGANG))
                || title.equalsIgnoreCase(ctx
                .getString(R.string.ALARMDIENST))
                || title.equalsIgnoreCase(ctx.getString(R.string.DZV))
                || title.equalsIgnoreCase(ctx.getString(R.string.DISPO))
                || KalenderA.isTerminArtDienstlich(title, ctx))) {
            return true;
        }
        return false;
    }

    private void buildList() {
        int calid = MyPreferences.getCalenderID(mContext);

        ArrayList<Events> resultEvents = JCalendar
                .readEvents(mContext, calid, true);
        if (MyPreferences.getShowAllCalendars(mContext)) {
            ArrayList<Calendar> listcal = JCalendar.getCalendars(mContext);
            if (listcal != null && listcal.size() > 0)
                for (int i = 0; i < listcal.size(); i++) {
                    // Skips the main calendar so that its events, already read above, are not
                    // added twice.
                    if (listcal.get(i)._id != MyPreferences
                            .getCalenderID(mContext)) {
                        ArrayList<Events> listevents = JCalendar.readEvents(
                                mContext, listcal.get(i)._id, true);
                        if (listevents != null && listevents.size() > 0)
                            for (int k = 0; k < listevents.size(); k++) {
                                // The main read may give null, so the list is created on demand
                                // and events from other calendars still appear.
                                if (resultEvents == null)
                                    resultEvents = new ArrayList<Events>();
                                resultEvents.add(listevents.get(k));
                            }

                    }
                }
        }
        if (resultEvents != null) {
            // 0: keep only titles contained in mywahlstr, 1: drop service-related events
            if (mIntwahl == 0) {
                for (int i = 0; i < resultEvents.size(); i++) {
                    // This is a plain substring test: with "Dienst,Urlaub" as mywahlstr, "Urlaub"
                    // is kept, and so is "laub".
                    if (mywahlstr.indexOf(resultEvents.get(i).title) == -1) {
                        resultEvents.remove(i);
                        // Steps back after a removal, because the next element shifts down into
                        // index i.
                        i--;
                    }
                }
            } else if (mIntwahl == 1) {
                for (int i = 0; i < resultEvents.size(); i++) {
                    if (isDienstlich(resultEvents.get(i).title, mContext)) {
                        resultEvents.remove(i);
                        i--;
                    }
                }
            }

            items = new MyTerminListItem[resultEvents.size()];
            for (int i = 0; i < resultEvents.size(); i++) {
                items[i] = new MyTerminListItem(mContext, resultEvents.get(i),
                        this);
            }

            // Sorts with MyTerminListItem.compareTo, earliest start first.
            Arrays.sort(items);
        }
    }

    public int getCount() {
        return items != null ? items.length : 0;
    }

    public Object getItem(int position) {
        return items[position];
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Ignores convertView and returns the prebuilt row for the position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return items[position];
    }
}
