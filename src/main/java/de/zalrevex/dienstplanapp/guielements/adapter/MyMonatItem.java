/*
 * A public-field holder for one month row's texts and views; selectedTermin starts at -1.
 */
package de.zalrevex.dienstplanapp.guielements.adapter;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class MyMonatItem {
	public String day;
	public String weekday;
	public View line;
	public int selectedTermin = -1;
	public ArrayList<TextView> itms = new ArrayList<TextView>();

}
