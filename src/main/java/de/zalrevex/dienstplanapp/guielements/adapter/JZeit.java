package de.zalrevex.dienstplanapp.guielements.adapter;

import android.graphics.Color;

/**
 * One unit column in one hour, holding today's and the previous day's shift times, the hour shown,
 * the label and the color.
 */
public class JZeit {

	public static final int TYPE_FREI = 0;		//Frei
	public static final int TYPE_BEGIN = 1;	//Begin des Dienstes kein voheriger Dienst
	public static final int TYPE_WORK = 2;		//Durchgehend anhaltender Dienst ohne Anfang und ohne Ende    		   
	public static final int TYPE_END = 3;		//Ende des Dienstes ohne das Anfang hier ist
	public static final int TYPE_BEGIN_END = 4;//Anfang UND Ende an einem Tag zum Dienst gehörig
    
    /**
     * Stays -1 until DayViewListItem.onDraw derives a type.
     */
    public int type = -1;
    
    public int hhvon = 0;
    public int mmvon = 0;
    public int hhbis = 0;
    public int mmbis = 0;
    public int hhvonbefore = 0;
    public int mmvonbefore = 0;
    public int hhbisbefore = 0;    
    public int mmbisbefore = 0;
    
    /**
     * The hour this entry is drawn for, compared against hhvon and hhbis.
     */
    public int aktHour = 0;
    
    public String txt = null;
    public int color = Color.RED;

    public JZeit(){}
}
