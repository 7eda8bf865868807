/*
 * List adapter over MyEinheitenListItem views, one per string from
 * MyPreferences.getDplanEinheiten. All items are built once in the constructor for the given day,
 * month and year. getView returns the stored item itself as the row.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

public class EinheitenAdapter extends BaseAdapter {

	private Context mContext;
	MyEinheitenListItem items[];
	
	public EinheitenAdapter(Context con,int day,int mon, int year) throws Exception{    
		mContext = con;
		buildList(day, mon, year);
	}

	
	// Diese Methode füllt die items-Liste
	private void buildList(int day, int mon, int year) throws Exception {
		String[] list = MyPreferences.getDplanEinheiten(mContext);
		// Only null throws; an empty array gives zero rows.
		if(list==null){
			throw new Exception("keine Dienststellen gewählt.");
		}
		items = new MyEinheitenListItem[list.length];
		for(int n=0;n<list.length;n++){			
			items[n] = new MyEinheitenListItem(mContext,list[n],day,mon,year);				
		}
	}
	
	public int getCount() {
		return (items!=null ? items.length : 0);
	}

	public Object getItem(int position) {
		return items[position];
	}
	

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * convertView is ignored, so each position always shows its own item.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {		
		return items[position];
	}

}
