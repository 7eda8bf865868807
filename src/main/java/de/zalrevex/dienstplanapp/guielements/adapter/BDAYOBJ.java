/*
 * Plain holder of an id, a name, a dd.MM.yyyy date string and two bitmaps.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.graphics.Bitmap;

public class BDAYOBJ {
	public long id;
	public Bitmap pic = null;
	public Bitmap picbig = null;
	public String name = null;
	public String bday = null;
}
