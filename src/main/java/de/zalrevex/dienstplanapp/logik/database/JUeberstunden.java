/*
 * Stores overtime entries by calendar date in an SQLite file and reads them back as Ueberstunden
 * objects. The insert, update, delete and query methods first make sure the file and table exist
 * (checkDataBase, createDataBase). They then open the shared myDataBase connection, do their work
 * and close it again, so no connection stays open between calls. Hours arrive as hours and minutes
 * and are stored as decimal-hour text in either rot or schwarz, with the other column set to "0".
 * Dates are split into day, zero-based month and year in the default time zone. update chains
 * delete and insert on one open connection by passing a flag that tells both to skip their own
 * open and close.
 */
package de.zalrevex.dienstplanapp.logik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Diese Klasse dient dazu den Zugriff auf die Datenbank für die Tabelle zu verwalten
 */
public class JUeberstunden
	extends SQLiteOpenHelper {
	  
		
	/**
	 * Directory that checkDataBase creates if it is missing; the database file itself is located
	 * through Context.getDatabasePath(DB_NAME).
	 */
	private static String DB_PATH = "/data/data/de.zalrevex.dienstplanapp/databases/";	
	private static String DB_NAME = "dplan";	
	private static int DB_VERSION = 3;	
	
	private static final String MY_DB_TABLE = "ueberstunden";
	
	/**
	 * Connection shared by all operations; close resets it to null, and createDataBase clears it
	 * in its finally block, so each operation reopens it through openDataBase.
	 */
	private SQLiteDatabase myDataBase;	
	private Context ctx;
	
	//==========================================================================
	public JUeberstunden(Context context) {	
		super(context, context.getDatabasePath(DB_NAME).getAbsolutePath(), null, DB_VERSION);
		
		// ctx must be set before checkDataBase runs, because checkDataBase reads it.
		ctx = context;
		
		// Creates the file and table on first use; createDataBase leaves no connection open
		// afterwards.
		if(!checkDataBase()){
			createDataBase();
		} 
		
	} 
	//==========================================================================
	public SQLiteDatabase getMyDataBase() {
		return myDataBase;
	}
	//==========================================================================
	public static void upgrade(Context c)
	{
		// If the file does not exist yet, the constructor creates it with the current schema,
		// which already includes notiz.
		JUeberstunden ueb = new JUeberstunden(c);
		if (ueb.openDataBase())
		{
			boolean foundnotiz = false;
			SQLiteDatabase db = ueb.getMyDataBase();
			if (db != null)
			{
				Cursor cursor = db.rawQuery("PRAGMA table_info(ueberstunden)",null);
				if (cursor.moveToFirst()) {
					do {
						String name = cursor.getString(1);
						if (name.equals("notiz"))
						{
							foundnotiz = true;
							break;
						}
					} while (cursor.moveToNext());
					if (!foundnotiz)
						db.execSQL("ALTER TABLE ueberstunden ADD COLUMN notiz TEXT");
				}
				cursor.close();
			}
			ueb.close();
		}
	}
	//==========================================================================
	private boolean checkDataBase(){
	    
		// existiert das Verzeichnis?
		File v = new File(DB_PATH);
		// Side effect: the directory is created here, so even a plain existence check makes it.
		if (!v.exists())
			v.mkdirs();
		
		// existiert die DB?
		v = new File(ctx.getDatabasePath(DB_NAME).getAbsolutePath());
		return (v.exists());
	}
	//-------------------------------------------------------------------------
	public boolean createDataBase() {

		boolean res = false;
		// Checks again so an existing file is never passed to onCreate; in that case the result is
		// false even though the database exists.
		if(!checkDataBase()) {
	    	try{
	    		// neue Datenbank erzeugen, bzw. oeffnen
	    		myDataBase = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath(DB_NAME).getAbsolutePath(), null);
	    		if (myDataBase != null)
	    		{
	    			onCreate(myDataBase);
	    			res = true;
	    		}
	    		// close() shuts both myDataBase and the helper, so no connection remains after
	    		// creation.
	    		if (myDataBase != null && myDataBase.isOpen())
	    			close();
	    	} catch (Exception e) {
	    		
	    		Log.e(ctx.getString(R.string.app_name),"JUeberstunden - createDataBase " + e.getMessage());
	    		res = false;
	    	} finally {
	    		myDataBase = null;
	    	}
		}
		return res;
	}	
	//-------------------------------------------------------------------------
	public boolean openDataBase() throws SQLException {
		
		boolean res = false;
		try
		{
			// An already open connection is reused, and the result is still true.
			if (myDataBase == null)
				myDataBase = SQLiteDatabase.openDatabase(ctx.getDatabasePath(DB_NAME).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
			res = true;
		}
		catch(Exception e)
		{
    		// Failures are only logged; the result stays false and myDataBase stays null, which
    		// callers detect through their isOpen checks.
    		Log.e(ctx.getString(R.string.app_name),"JUeberstunden - openDataBase " + e.getMessage());
		}
		return res;		
	}
	@Override
	public synchronized void close() {
		
	    if(myDataBase != null)
	    	myDataBase.close();
	    
	    myDataBase = null;

	    // Also closes any database the helper itself holds.
	    super.close();
	    
	}
	//-------------------------------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tabelle fuer die Ueberstunden anlegen
		String sql= "CREATE TABLE IF NOT EXISTS "+MY_DB_TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, day VARCHAR(2) NOT NULL, month VARCHAR(2) NOT NULL, year VARCHAR(4) NOT NULL, rot VARCHAR(8) NOT NULL , schwarz VARCHAR(8) NOT NULL, notiz TEXT);";

		// Every column except _id and notiz is NOT NULL, so insert must always fill day, month,
		// year, rot and schwarz.
		db.execSQL(sql);		
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	

	public static int getMinutenFromDez(double d)
	{
		// Keeps the fraction and scales it to minutes, rounded to the nearest minute. For example,
		// 2.75 gives 45 and -1.5 gives -30.
		double dd = d%1;
		
		dd*=60;		
		return (int)Math.round(dd);
	}

	public static int getStundenFromDez(double d)
	{
		// The cast truncates toward zero, e.g. 2.75 gives 2 and -1.5 gives -1, so the sign matches
		// the minutes from getMinutenFromDez.
		double dd = (int)d;		
		dd/=1;
		return (int)dd;
	}
	
	public static double getDezFromStdMin(int h, int m)
	{
		// Example: 2 h 45 min gives 2 + 45/60 = 2.75.
		double tmpm = (double)m/60;
		return (h + tmpm);
	}	
	
	public boolean insert(boolean plus, int hh, int mm, long date, String notiz)
	{
		return insert(plus,hh,mm,date,false,notiz);
	}
	
	private boolean insert(boolean plus, int hh, int mm, long date, boolean isupdate, String notiz)
	{
		boolean res = false;
		
		// In update mode the caller has already opened the connection and will close it.
		if (!isupdate)
		{
			if(!checkDataBase()){
				createDataBase();	    	
			}

			openDataBase();
		}

		if (myDataBase != null && myDataBase.isOpen())
		{
			
			
			GregorianCalendar g = new GregorianCalendar(TimeZone.getDefault());
			g.setTimeInMillis(date);
			
			ContentValues val = new ContentValues();
			val.put("day", String.valueOf(g.get(Calendar.DAY_OF_MONTH)));
			// Calendar.MONTH is zero-based, so a January date is stored as "0"; getDate and
			// getMonat expect the same numbering.
			val.put("month", String.valueOf(g.get(Calendar.MONTH)));
			val.put("year", String.valueOf(g.get(Calendar.YEAR)));			
			val.put("notiz", notiz);
			
			// plus puts the hours in rot, otherwise in schwarz. The other column gets "0" to
			// satisfy NOT NULL; e.g. plus with 1 h 30 min stores rot "1.5" and schwarz "0".
			if (!plus)
			{
				val.put("schwarz", String.valueOf(getDezFromStdMin(hh, mm)));
				val.put("rot", "0");
			}
			else
			{		
				val.put("rot", String.valueOf(getDezFromStdMin(hh, mm)));
				val.put("schwarz", "0");
			}
			
			// SQLiteDatabase.insert returns -1 on failure instead of throwing, which the result
			// below relies on.
			long id = myDataBase.insert(MY_DB_TABLE, null, val);			    							

			if (!isupdate)
				close();

			res = id != -1;
		}
		
		return res;		
	}
	
	public void update(boolean plus, int hh, int mm, long date, String notiz)
	{

		if(!checkDataBase()){
			createDataBase();	    	
		}
		openDataBase();

		if (myDataBase != null && myDataBase.isOpen())
		{		
		
			// Removes every row for that date first, so afterwards the date holds only the new
			// entry.
			delete(date,true);
			insert(plus,hh,mm,date,true,notiz);					

			close();
		}

		
	}
	
	public void delete(long date)
	{
		delete(date,false);
	}
	
	private void delete(long date, boolean isupdate)
	{
				
		// In update mode the connection opened by update is used and left open for the following
		// insert.
		if (!isupdate)
		{
			if(!checkDataBase()){
				createDataBase();	    	
			}

			openDataBase();
			if (myDataBase == null || !myDataBase.isOpen())
				return;
		}
					
		GregorianCalendar g = new GregorianCalendar(TimeZone.getDefault());
		g.setTimeInMillis(date);
		
		long num = 0;
		try
		{
			// Deletes every row with that day, month and year, however many there are; any
			// exception is silently ignored.
			num = myDataBase.delete(MY_DB_TABLE, " day="+String.valueOf(g.get(Calendar.DAY_OF_MONTH)) + " and month=" + String.valueOf(g.get(Calendar.MONTH)) + " and year=" + String.valueOf(g.get(Calendar.YEAR)), new String[0]);			    							
		}catch(Exception e){}							

		if (!isupdate)
			close();			
	}
	
	/**
	 * Holt alle Ueberstunden auf
	 * @return Eine Liste voll mit allen Ueberstunden
	 */
	public ArrayList<Ueberstunden> getAll()
	{				
		if(!checkDataBase()){
			createDataBase();	    	
		}
		
		openDataBase();
		
		
		// Stays null when there are no rows or reading fails, so callers get null rather than an
		// empty list.
		ArrayList<Ueberstunden> arr = null;
		if (myDataBase != null && myDataBase.isOpen())
		{
			Cursor cursor = null;
			try {

				cursor = myDataBase.query(MY_DB_TABLE, null, null, null, null, null, null);
				// The row count is read before the connection is closed; the rows are then read
				// from the cursor.
				int count = cursor.getCount();

				close();
				
				if (cursor != null && count > 0) {
					
					if (cursor.moveToFirst()) {						
						arr = null;
						int colday = cursor.getColumnIndex("day");
						int colmonth = cursor.getColumnIndex("month");
						int colyear = cursor.getColumnIndex("year");
						int colschw = cursor.getColumnIndex("schwarz");
						int colrot = cursor.getColumnIndex("rot");
						int colnot = cursor.getColumnIndex("notiz");
						do {							
							Ueberstunden tmp = new Ueberstunden();
							// Values are stored as text and parsed back here; an unparsable value
							// jumps to the catch and makes the whole result null.
							tmp.day = Integer.parseInt(cursor.getString(colday)); 
							tmp.month = Integer.parseInt(cursor.getString(colmonth));
							tmp.year = Integer.parseInt(cursor.getString(colyear));
							tmp.schwarz = Double.parseDouble(cursor.getString(colschw));
							tmp.rot = Double.parseDouble(cursor.getString(colrot));	
							tmp.notiz = cursor.getString(colnot);
							
							if (arr == null)
								arr = new ArrayList<Ueberstunden>();
							
							arr.add(tmp);
							
						} while (cursor.moveToNext());
					}				
				}
				
			} catch (Exception e) {
				Log.e(ctx.getString(R.string.app_name),"JUeberstunden - getAll " + e.getMessage());
				arr = null;
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return arr;
	}
	
	public ArrayList<Ueberstunden> getMonat(int month, int year)
	{
		if(!checkDataBase()){
			createDataBase();	    	
		}

		openDataBase();
		
		
		ArrayList<Ueberstunden> arr = null;
		if (myDataBase != null && myDataBase.isOpen())
		{
			Cursor cursor = null;
			try {

				// month must be zero-based, as stored by insert.
				cursor = myDataBase.query(MY_DB_TABLE, null, " month="+String.valueOf(month)+" and year="+String.valueOf(year), new String[0], null, null, null);
				int count = cursor.getCount();

				close();
				
				if (cursor != null && count > 0) {
					if (cursor.moveToFirst()) {						
						arr = null;
						int colday = cursor.getColumnIndex("day");
						int colmonth = cursor.getColumnIndex("month");
						int colyear = cursor.getColumnIndex("year");
						int colrot = cursor.getColumnIndex("rot");
						int colschwarz = cursor.getColumnIndex("schwarz");
						int colnot = cursor.getColumnIndex("notiz");
						
						do {							
							int tmpmonth = cursor.getInt(colmonth);
							int tmpyear = cursor.getInt(colyear);
							
							// Each row is checked again against month and year after the query
							// filter.
							if (tmpmonth == month && tmpyear == year)
							{							
								Ueberstunden tmp = new Ueberstunden();
								tmp.day = Integer.parseInt(cursor.getString(colday)); 
								tmp.month = Integer.parseInt(cursor.getString(colmonth));
								tmp.year = Integer.parseInt(cursor.getString(colyear));
								tmp.rot = Double.parseDouble(cursor.getString(colrot));
								tmp.schwarz = Double.parseDouble(cursor.getString(colschwarz));
								tmp.notiz = cursor.getString(colnot);
								
								if (arr == null)
									arr = new ArrayList<Ueberstunden>();
								
								arr.add(tmp);
							}
							
						} while (cursor.moveToNext());
					}				
				}
				
			} catch (Exception e) {
				Log.e(ctx.getString(R.string.app_name),"JUeberstunden - getMonat " + e.getMessage());
				arr = null;
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
		}
		
		return arr;
	}
	
	/**
	 * Splits the time in the default time zone into day, zero-based month and year, the same form
	 * insert stores.
	 */
	public Ueberstunden getDate(long date)
	{		
		GregorianCalendar g = new GregorianCalendar(TimeZone.getDefault());
		g.setTimeInMillis(date);
		
		return getDate(g.get(Calendar.DAY_OF_MONTH),g.get(Calendar.MONTH),g.get(Calendar.YEAR));
	}
	
	public Ueberstunden getDate(int d, int m, int y)
	{
				
		if(!checkDataBase()){
			createDataBase();	    	
		}
		openDataBase();
		
		
		Ueberstunden res = null;
		if (myDataBase != null && myDataBase.isOpen())
		{
			
			Cursor cursor = null;

			try {

				cursor = myDataBase.query(MY_DB_TABLE, null, " day="+String.valueOf(d)+" and month="+String.valueOf(m)+" and year="+String.valueOf(y), new String[0], null, null, null);
				int count = cursor.getCount();

				close();
				
				if (cursor != null && count > 0) {
					if (cursor.moveToFirst()) {						
						int colday = cursor.getColumnIndex("day");
						int colmonth = cursor.getColumnIndex("month");
						int colyear = cursor.getColumnIndex("year");
						int colrot = cursor.getColumnIndex("rot");
						int colschwarz = cursor.getColumnIndex("schwarz");
						int colnot = cursor.getColumnIndex("notiz");
						
						do {							
							int tmpday = cursor.getInt(colday);
							int tmpmonth = cursor.getInt(colmonth);
							int tmpyear = cursor.getInt(colyear);
							
							// Only the first row matching all three parts is returned.
							if (tmpmonth == m && tmpyear == y && tmpday == d)
							{		
								res = new Ueberstunden();
								res.day = Integer.parseInt(cursor.getString(colday)); 
								res.month = Integer.parseInt(cursor.getString(colmonth));
								res.year = Integer.parseInt(cursor.getString(colyear));
								res.rot = Double.parseDouble(cursor.getString(colrot));
								res.schwarz = Double.parseDouble(cursor.getString(colschwarz));
								res.notiz = cursor.getString(colnot);	
								break;
							}
							
						} while (cursor.moveToNext());
					}				
				}
				
			} catch (Exception e) {
				Log.e(ctx.getString(R.string.app_name),"JUeberstunden - getDate " + e.getMessage());
				res = null;
				
			} finally {
				if (cursor != null)
					cursor.close();
			}
			
		}
		
		return res;
	}
	
	//-------------------------------------------------------------------------
}
