/*
 * A plain holder of public fields for one list entry: the writetxt flag, a colour that defaults to
 * white, the string dst, a height of 100, and a type taken from the TYPE_ constants.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.graphics.Color;

public class MyListItemObj {
	
	public boolean writetxt = false;
	public int color = Color.WHITE;
	public String dst = "";
	public int type = TYPE_FREI;  // 0 = FREI     1 = BEGIN        2= Arbeit       3 = Ende    4= BEGIN_END
	public int height = 100;
	public final static int TYPE_FREI = 0;
	public final static int TYPE_BEGIN = 1;
	public final static int TYPE_WORK = 2;
	public final static int TYPE_END = 3;
	public final static int TYPE_BEGIN_END = 4;
	
}
