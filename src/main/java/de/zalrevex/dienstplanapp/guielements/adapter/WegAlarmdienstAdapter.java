/*
 * Shows a caller-supplied array of prebuilt MyWegListItem rows in a list. Each row is returned as
 * its own view, and every item id is 0.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class WegAlarmdienstAdapter extends BaseAdapter {

    private Context mContext;
    private MyWegListItem[] mItems;

    public WegAlarmdienstAdapter(Context ctx, MyWegListItem[] items) {
        super();
        this.mContext = ctx;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null array or a position past the end gives null instead of throwing.
        return mItems == null || mItems.length <= position ? null : mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Ignores convertView and returns the stored row as is; the position must be in range.
        return mItems[position];
    }
}
