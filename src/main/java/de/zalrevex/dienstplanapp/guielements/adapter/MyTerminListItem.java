/*
 * Builds one horizontal row for a calendar event: an edit icon beside a vertical column that holds
 * a large title line and a smaller info line. The constructor creates the child views and calls
 * init to fill and style them from the Events record. Only then does it attach them, so all text
 * and colour are fixed once, when the row is made. The row also exposes the event's id, calendar
 * id and alarm flag. Its compareTo orders rows by start time, so an array of rows can be sorted
 * chronologically.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyTerminListItem extends LinearLayout implements Comparable {

    private Context ctx;
    private TermineAdapter notifyobj;

    private Events mItem;

    private TextView txtviewtitle;
    private TextView txtviewinfos;
    private LinearLayout linInfos;
    private ImageView imgEdit;

    public MyTerminListItem(Context context, Events itm, TermineAdapter tadapt) {
        super(context);

        ctx = context;

        notifyobj = tadapt;

        mItem = itm;

        setOrientation(LinearLayout.HORIZONTAL);

        linInfos = new LinearLayout(context);
        imgEdit = new ImageView(ctx);
        txtviewtitle = new TextView(ctx);
        txtviewinfos = new TextView(ctx);

        init();
        addView(imgEdit);
        addView(linInfos);
        linInfos.addView(txtviewtitle);
        linInfos.addView(txtviewinfos);

    }

    /**
     * Yields -1 instead of an id when the row has no event attached.
     */
    public int getEventID() {
        return mItem != null ? mItem._id : -1;
    }

    public int getCalendarID() {
        return mItem != null ? mItem.calendar_id : -1;
    }

    /**
     * Yields the event's hasAlarm value, or 0 when no event is attached.
     */
    public int hasEventAlarm() {
        return mItem != null ? mItem.hasAlarm : 0;
    }

    /**
     * Must run after the four child views have been created in the constructor, because it writes
     * into every one of them.
     */
    private void init() {
        linInfos.setOrientation(LinearLayout.VERTICAL);
        linInfos.setPadding(10, 0, 0, 0);

        imgEdit.setImageResource(R.drawable.edit);
        // The icon is sized at 60 by 60 pixels, independent of screen density.
        LinearLayout.LayoutParams lineL = new LinearLayout.LayoutParams(60, 60);
        imgEdit.setLayoutParams(lineL);

        SimpleDateFormat dfmt1 = new SimpleDateFormat("dd.MM.yyyy");
        // The title (empty when null) is followed by the start date in parentheses, using the
        // dd.MM.yyyy pattern: two-digit day, two-digit month and four-digit year, separated by
        // dots.
        txtviewtitle.setText((mItem.title != null ? mItem.title : "") + " (" + dfmt1.format(new Date(mItem.dtstart)) + ")");
        // White is the default colour. The checks below compare the title case-insensitively with
        // resource strings and override it with green, cyan or red; titles that
        // KalenderA.isTerminArtDienstlich accepts also turn red.
        txtviewtitle.setTextColor(Color.WHITE);
        txtviewtitle.setTextSize(20);
        if (mItem != null && mItem.title != null) {
            if (mItem.title.equalsIgnoreCase(ctx.getString(R.string.URLAUB))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.AZV))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.DA)))
                txtviewtitle.setTextColor(Color.GREEN);
            else if (mItem.title.equalsIgnoreCase(ctx.getString(R.string.GERICHT))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.FEIERTAG)))
                txtviewtitle.setTextColor(Color.CYAN);
            else if (mItem.title.equalsIgnoreCase(ctx.getString(R.string.ALARMDIENST))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.DISPO))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.DZV))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.LEHRGANG))
                    || KalenderA.isTerminArtDienstlich(mItem.title, getContext()))
                txtviewtitle.setTextColor(Color.RED);
        }

        txtviewinfos.setTextColor(Color.LTGRAY);
        txtviewinfos.setTextSize(15);

        String info = "";
        // An allDay value of 1 takes precedence over all the title-based formatting below.
        if (mItem.allDay == 1) {
            info += ctx.getString(R.string.message_allday) + ", ";
        } else if (mItem != null && mItem.title != null) {
            if (mItem.title.equalsIgnoreCase(ctx.getString(R.string.ALARMDIENST))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.GERICHT))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.FEIERTAG))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.URLAUB))
                    || mItem.title.equalsIgnoreCase(ctx.getString(R.string.AZV))) {
                // For these two titles the line is replaced, not appended to, with the all-day
                // text.
                if (mItem.title.equalsIgnoreCase(ctx.getString(R.string.URLAUB))
                        || mItem.title.equalsIgnoreCase(ctx.getString(R.string.AZV))) {
                    info = ctx.getString(R.string.message_allday);
                    if (mItem.description != null) {
                        info += ", ";
                    }
                } else {
                    // The other three titles show only the start time, e.g. a 07:30 start gives
                    // the from text, then 07:30, then the clock word.
                    SimpleDateFormat dfmt = new SimpleDateFormat("HH:mm");
                    info += ctx.getString(R.string.message_from) + " " + dfmt.format(new Date(mItem.dtstart));
                    info += " " + ctx.getString(R.string.message_clock);
                    if (mItem.description != null) {
                        info += ", ";
                    }
                }
            } else {
                // Any other titled event that is not all-day shows a range, e.g. 08:00 to 16:30
                // gives "08:00 - 16:30" followed by the clock word.
                SimpleDateFormat dfmt = new SimpleDateFormat("HH:mm");
                info += dfmt.format(new Date(mItem.dtstart));
                info += " - ";
                info += dfmt.format(new Date(mItem.dtend));
                info += " " + ctx.getString(R.string.message_clock);
                // The ", " separator is added only when a description will follow it.
                if (mItem.description != null) {
                    info += ", ";
                }
            }
        }
        if (mItem.description != null) {
            // A description longer than 17 characters is cut to its first 17 and gets "...". A
            // 20-character description therefore shows 17 characters plus "...", while one of 17
            // characters or fewer is shown whole.
            if (mItem.description.length() > 17) {
                info += mItem.description.substring(0, 17) + "...";
            } else {
                info += mItem.description;
            }
        }
        txtviewinfos.setText(info);
    }

    /**
     * Orders rows by the event's dtstart, earliest first; equal starts compare as 0. The argument
     * must be another MyTerminListItem, or the cast throws ClassCastException.
     */
    public int compareTo(Object another) {
        MyTerminListItem otherItem = (MyTerminListItem) another;

        if (mItem.dtstart > otherItem.mItem.dtstart)
            return 1;
        else if (mItem.dtstart < otherItem.mItem.dtstart)
            return -1;
        else
            return 0;
    }
}
