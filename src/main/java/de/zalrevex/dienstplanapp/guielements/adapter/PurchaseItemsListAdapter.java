/*
 * Feeds a list of PurchaseListItem records to a list view. For each position it inflates or reuses
 * the purchaselistitem layout and fills its title, text, price and SKU fields from the record.
 * Item ids are simply positions.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.zalrevex.dienstplanapp.R;

import java.util.ArrayList;

public class PurchaseItemsListAdapter extends BaseAdapter {

    private LayoutInflater inflator = null;
    private ArrayList<PurchaseListItem> items = null;

    public PurchaseItemsListAdapter(LayoutInflater inflator,
                                    ArrayList<PurchaseListItem> it) {
        super();
        this.inflator = inflator;
        items = it;
    }

    @Override
    public int getCount() {
        // The list must be non-null; the constructor stores it as given, without checking.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reuses convertView when one is offered. Only a freshly inflated view is recorded as the
        // item's line, so a recycled view is not stored on the item it now shows.
        View view = convertView;
        if (view == null) {
            view = inflator.inflate(R.layout.purchaselistitem, null, false);
            items.get(position).line = view;
        }

        PurchaseListItem data = items.get(position);

        TextView title = (TextView) view.findViewById(R.id.pitemlist_title);
        title.setText(data.title);

        TextView text = (TextView) view.findViewById(R.id.pitemlist_text);
        text.setText(data.text);

        TextView preis = (TextView) view.findViewById(R.id.pitemlist_preis);
        preis.setText(data.preis);

        TextView sku = (TextView) view.findViewById(R.id.pitemlist_sku);
        // The SKU is wrapped in parentheses, e.g. "abc" shows as "(abc)".
        sku.setText("(" + data.sku + ")");

        return view;
    }

}
