package de.zalrevex.dienstplanapp.guielements.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;

import java.util.ArrayList;

/**
 * Shared state and item access for the month grid and month list adapters. Subclasses fill items.
 */
public class KalenderAdapterBase extends BaseAdapter {
	protected Context mContext;
	protected JDienststelle mDienststelle=null;
	protected long mAktTime;
	protected MyKalenderBaseItem[] items;
	protected JDplanLogik mLogik;
	protected ArrayList<BDAYOBJ> mBdays;
	protected KalenderA mUI;
	
	public KalenderAdapterBase(Context c,JDienststelle dst,long time, ArrayList<BDAYOBJ> bdays, KalenderA ui) {
		mContext = c;
		mDienststelle = dst;
		mAktTime = time;
		mLogik = new JDplanLogik(c, mDienststelle);
		mBdays = bdays;	
		mUI = ui;
	}
	
	public int getCount() {
		return (items==null?0:items.length);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return items[position];
	}

	public void refresh(long time, JDienststelle dst) {
		// The logic object takes every given station, also one of the same name: the caller reads
		// it afresh, with the start day of a newly chosen group. The new station is stored in any
		// case.
		if ((dst != null) && (mLogik != null)) {
			mLogik.setDienststelle(dst);
		}
		mDienststelle = dst;
		// Created lazily so refresh also works when no logic object exists yet.
		if (mLogik==null) {
			mLogik = new JDplanLogik(mContext, mDienststelle);
		}
		mAktTime = time;
	}

	public Object getItem(int position) {
		return items[position];
	}

	public long getItemId(int position) {
		return 0;
	}
	
}
