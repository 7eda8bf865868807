/*
 * A plain record for one purchasable item, shown by PurchaseItemsListAdapter and sortable by its
 * text fields.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.view.View;

public class PurchaseListItem implements Comparable {
    public View line;
    public String title;
    public String sku;
    public String text;
    public String preis;

    /**
     * Compares title, then preis, then sku, then text as plain strings, moving on only on a tie;
     * prices therefore order as text, e.g. "10" before "9". A null field reached in the comparison
     * throws NullPointerException.
     */
    public int compareTo(Object another) {
        int result = this.title.compareTo(((PurchaseListItem) another).title);
        if (result == 0) {
            result = this.preis.compareTo(((PurchaseListItem) another).preis);
            if (result == 0) {
                result = this.sku.compareTo(((PurchaseListItem) another).sku);
                if (result == 0) {
                    result = this.text.compareTo(((PurchaseListItem) another).text);
                }
            }
        }
        return result;
    }
}
