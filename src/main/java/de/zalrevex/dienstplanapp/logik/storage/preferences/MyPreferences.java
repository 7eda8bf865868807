/*
 * Runs the app's main settings screen and also holds static accessors over the default
 * SharedPreferences that other parts of the app call. onCreate loads the preference XML, applies
 * the stored screen rotation and attaches listeners to the preferences. Those listeners open
 * sub-screens, download plans, check for updates, reschedule periodic updates through JUpdate and
 * run backup or restore. Network and file work runs on background threads, and results come back
 * through runOnUiThread. Most static getters and setters read or write a single key, while
 * getDienststelle and getDplanEinheiten resolve the chosen unit and unit list, falling back to the
 * bundled plan that saveStdDst copies into internal storage. runHelperImport first removes
 * duplicates from the selected calendar, then parses an ICS file line by line into calendar
 * events, reminders and alarms.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.KalenderA;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.alarm.AlarmEvent;
import de.zalrevex.dienstplanapp.logik.alarm.JAlarm;
import de.zalrevex.dienstplanapp.logik.calendar.Calendar;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.export.JExport;
import de.zalrevex.dienstplanapp.logik.update.JUpdate;
import de.zalrevex.dienstplanapp.logik.update.PlanUpd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Extends the framework PreferenceActivity, so the static helpers below work without an instance
 * while the instance members drive the settings screen itself.
 */
public class MyPreferences extends PreferenceActivity {
	public static final boolean	MARKET_APP					=true; //bei Version für Markt -> true
	
	/**
	 * Handles to preferences defined in R.xml.preferences; they stay null until onCreate looks
	 * them up by key, which must happen after addPreferencesFromResource or findPreference finds
	 * nothing.
	 */
	private Preference					mBackup						= null;
	private Preference					mRestore					= null;
	private ListPreference				mListUpdatePeriod			= null;
	private CheckBoxPreference			mChkBoxUpdate				= null;
	private Preference					mDlPlanVonServer			= null;
	private Preference					mPrefManualUpdate			= null;
	private Preference					mOptAlarm					= null;
	private Preference					mOptAlg						= null;
	private Preference					mOptKal						= null;
	private Preference					mOptOther					= null;
	private Preference					mOptReg						= null;

	/**
	 * Progress dialog shared by the plan-download and manual-update handlers; each handler
	 * replaces it when it starts, and the background thread dismisses it when its work ends.
	 */
	private ProgressDialog				pd							= null;
	public static final int				NOT_ID_DALARM				= 998877621;

	/**
	 * Server base addresses; in this class only URL_SERVER1 is read, as the prefix of the
	 * installer download in the manual-update handler.
	 */
	public static final String			URL_SERVER1					="http://server1.example:8080/";
	public static final String			URL_SERVER2					="http://server2.example:8080/";
	public static final String			URL_SERVER3					="http://server3.example:8080/";
	/**
	 * Stored values of the update-period list, in minutes: 1440 = 24 × 60, 10080 = 7 × 1440 and
	 * 43200 = 30 × 1440. onCreate pairs them by index with three labels, so both arrays must keep
	 * the same length and order; getUpdatePeriode defaults to the weekly value.
	 */
	public static final String[]		UpdateArrayVal				= { "1440",								//Alle 24h (in min)
																		"10080",								//Alle 7 Tage
																		"43200" };								//Alle 30 Tage

	/**
	 * Self-reference set in onCreate so anonymous listeners and checkIfNumber can reach the
	 * activity; it is null before onCreate runs.
	 */
	private MyPreferences				ctx;
	/**
	 * Delimiter between entries in the stored unit-list and own-event-list strings. String.split
	 * treats it as a regular expression, so a replacement containing regex metacharacters would
	 * have to be quoted.
	 */
	public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";


	/**
	 * Applies the stored rotation again on each resume, so a rotation value changed while this
	 * activity was paused takes effect on return; a value matching none of the three resource
	 * strings leaves the current orientation request untouched.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		if(getRotation(this).equals(getString(R.string.rotation_sensor))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(getRotation(this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(getRotation(this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	/***
	 * Ermittelt Uhrzeit basierend auf den DST-Tagen (Sommer- Winterzeit)
	 */
	public static long getTimeForTimezone(String timezone, long converttime){
		// Shifts an epoch time by whole hours, plus one more while daylight time is in force at
		// that instant. For "GMT" it subtracts the Europe/Berlin offset: a raw offset of 3,600,000
		// ms gives 1 hour, so a summer time moves back 2 hours and a winter time 1. Any other id
		// adds that zone's offset instead, e.g. a raw offset of -18,000,000 ms gives -5, or -4 in
		// daylight time. Integer division drops fractional hours, so a +5:30 zone contributes 5.
		long ret=0;
		if(timezone.equals("GMT")){
			TimeZone tz=TimeZone.getTimeZone("Europe/Berlin");
			int rawoffset=tz.getRawOffset()
						/1000
						/60
						/60;
			GregorianCalendar cal=new GregorianCalendar(tz);
			cal.setTimeInMillis(converttime);
			// inDaylightTime is checked for the input instant, so the extra hour depends on the
			// date being converted, not on the current date.
			if(tz.inDaylightTime(new Date(converttime))){
				cal.add(GregorianCalendar.HOUR_OF_DAY, -rawoffset-1);
			}else{
				cal.add(GregorianCalendar.HOUR_OF_DAY, -rawoffset);
			}
			ret=cal.getTimeInMillis();
		}else{
		 int rawoffset;
		 TimeZone tz;
		 try{
			 // TimeZone.getTimeZone returns the GMT zone for an unknown id rather than throwing,
			 // so an unrecognised name yields an offset of 0 through the normal path; the catch
			 // only takes over on an exception, using 1 hour and Europe/Berlin.
			 tz=TimeZone.getTimeZone(timezone);
			 rawoffset=tz.getRawOffset()
					 /1000;
			 rawoffset=rawoffset
					 /60
					 /60;
		 }catch(Exception e){
			 rawoffset=1;
			 tz=TimeZone.getTimeZone("Europe/Berlin");
			 Log.e("Dienstplaner", "MyPreferences - getTimeForTimezone " + e.getMessage());
		 }
			GregorianCalendar cal=new GregorianCalendar(tz);
			cal.setTimeInMillis(converttime);
			if(tz.inDaylightTime(new Date(converttime))){
				cal.add(GregorianCalendar.HOUR_OF_DAY, rawoffset+1);
			}else{
				cal.add(GregorianCalendar.HOUR_OF_DAY, rawoffset);
			}
			ret=cal.getTimeInMillis();
		}
		return ret;
	}
	/***
	 * Liefert eine Gegenfarbe (Grünanteil invertiert) bzw. bei highcontrast Schwarz oder Weiß zurück
	 */
	public static int OpposeColor(int ColorToInvert) {
		// Same as the two-argument form with highcontrast false, so the green-inverted colour
		// itself is returned.
		return OpposeColor(ColorToInvert, false);
	}
	public static int OpposeColor(int ColorToInvert, boolean highcontrast) {
		int RGBMAX=255;
		float[] hsv= new float[3];
		// Converts to HSV after replacing green with 255 minus green; red and blue pass through
		// unchanged.
		Color.RGBToHSV(Color.red(ColorToInvert),RGBMAX-Color.green(ColorToInvert), Color.blue(ColorToInvert), hsv);
		float hue=(float) (hsv[0]+0.5);
		if(hue>1)		hue-=1;
		// Builds the colour back from the hsv array filled above, so the result is about rgb(r,
		// 255 − g, b) with full alpha; for example 0x2080C0 gives roughly 0x207FC0, since 255 −
		// 0x80 = 0x7F.
		int col=Color.HSVToColor(hsv);
		if(highcontrast){
			// Weighted brightness with 299, 587 and 114 per thousand for red, green and blue. For
			// rgb(32, 127, 192): 9568 + 74549 + 21888 = 106005, divided by 1000 gives 106, below
			// 128, so the result is black; 128 or more gives white.
			int lum=(Color.red(col)
						*299
						+Color.green(col)
						*587
						+Color.blue(col)
						*114)
						/1000;
			if(lum>=128){
				col=Color.WHITE;
			}else{
				col=Color.BLACK;
			}
		}

		return col;
	}

	/***
	 * Prüft ob ein numerischer Wert übergeben wurde
	 */
	public boolean checkIfNumber(String in){
		// Returns true only when Integer.parseInt accepts the whole string: an optional sign
		// followed by digits within the int range. Empty, null, decimal or overflowing input such
		// as "2147483648" gives false and is logged; logging uses the ctx field, so this must run
		// after onCreate.
		boolean ret=false;
		try{
			@SuppressWarnings("unused")
			int value=Integer.parseInt(in);
			ret=true;
		}catch(NumberFormatException ex){
			Log.e(ctx.getString(R.string.app_name), "MyPreferences - checkIfNumber " + ex.getMessage());
			ret=false;
		}

		return ret;
	}
	/***
	 * Helfer Methode zum Importieren einer ICS-Datei in den Kalender
	 */
	public static void runHelperImport(Context ctx, Uri icsUri){
		// Parser state: isinevent is true between BEGIN:VEVENT and END:VEVENT, isinvalarm inside a
		// nested VALARM, isgoogle once a Google PRODID line was seen, and minutes holds the lead
		// time from the current event's TRIGGER line. minutes and termin are reset after every
		// END:VEVENT so values never carry over to the next event.
		boolean isinevent=false;
		boolean isinvalarm=false;
		boolean isgoogle=false;
		int minutes=0;
		Events termin=null;
		String path=icsUri.toString();
		File file;
		// A file: URI string becomes a File through java.net.URI; if the string is not a URI that
		// the File constructor accepts, it is used as a plain path instead.
		try{
			file=new File(new URI(path));
		}catch(Exception uriErr){
			Log.e(ctx.getString(R.string.app_name), "MyPreferences - runHelperImport " + uriErr.getMessage());
			file=new File(path);
		}
		// Loads the events already in the selected calendar; a null result is treated as an empty
		// calendar.
		ArrayList<Events> list=JCalendar.readEvents(ctx, getCalenderID(ctx), false);
		if(list==null){
			list=new ArrayList<Events>();
		}

		//Doppelte rauslöschen:
		ArrayList<Events> uniqueEvents=new ArrayList<Events>();
		// First pass removes duplicates already in the calendar. An event duplicates an earlier
		// kept one when both start on the same calendar day in the default zone and carry the same
		// title, and either the title is one of the duty-type labels or both are all-day. For
		// example two events titled with the URLAUB text on the same day at different hours keep
		// only the first; each duplicate is deleted from the calendar by its id.
		int n=0;
		int m=0;
		for(n=0; n<list.size(); n++){
			boolean found=false;
			for(m=0; m<uniqueEvents.size(); m++){
				GregorianCalendar cal=new GregorianCalendar(TimeZone.getDefault());
				GregorianCalendar cal2=new GregorianCalendar(TimeZone.getDefault());
				cal.setTimeInMillis(list.get(n).dtstart);
				cal2.setTimeInMillis(uniqueEvents.get(m).dtstart);
				if(cal.get(GregorianCalendar.DAY_OF_MONTH)==cal2.get(GregorianCalendar.DAY_OF_MONTH)
							&&cal.get(GregorianCalendar.MONTH)==cal2.get(GregorianCalendar.MONTH)
							&&cal.get(GregorianCalendar.YEAR)==cal2.get(GregorianCalendar.YEAR)){
					if(list.get(n).title.equals(uniqueEvents.get(m).title)){
						if(uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.LEHRGANG))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.URLAUB))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.ALARMDIENST))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.DZV))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.DA))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.AZV))
									||uniqueEvents.get(m).title.equalsIgnoreCase(ctx.getString(R.string.DISPO))
									||KalenderA.isTerminArtDienstlich(uniqueEvents.get(m).title, ctx)){
							found=true;
							break;
						}else if(uniqueEvents.get(m).allDay==1&&list.get(n).allDay==1){
							found=true;
							break;
						}
					}
				}
			}
			if(found==false){
				uniqueEvents.add(list.get(n));
			}else{
				JCalendar.deleteEvent(ctx, list.get(n)._id, getCalenderID(ctx));
			}
		}
		// From here list holds only the kept events plus, later, each event imported from the
		// file, so it serves both for skipping events already in the calendar and for skipping
		// repeats within the same file.
		list.clear();
		list=uniqueEvents;
		//Doppelte Ende
		BufferedReader reader=null;
		try{
			reader=new BufferedReader(new FileReader(file));
			String line="";
			// calname is null when no selected calendar exists, which lets the file's X-WR-CALNAME
			// line create one.
			String calname=getCalenderName(ctx);
			String timezone="Europe/Berlin";
			while((line=reader.readLine())!=null){
				// Only a Google export has its DTSTART and DTEND values shifted with
				// getTimeForTimezone using the X-WR-TIMEZONE value, or Europe/Berlin when the file
				// has none; other files are read as local times of the default zone.
				if(line.startsWith("PRODID:-//Google Inc")){
					//Google Calender Export
					isgoogle=true;
				}else if(line.startsWith("X-WR-CALNAME:")){
					// Without a usable calendar, the file's name is used to create one; the new id
					// is looked up by name and stored under "calendars" so later getCalenderID
					// calls return it, staying 0 if no name matches. If creation fails the import
					// stops here, and the finally block still closes the reader.
					if((calname==null||getCalenderID(ctx)==-1)){
						if(line.split(":").length>1)
							calname=line.split(":")[1].trim();
						if(JCalendar.addCalender(ctx, calname)){
							int newid=0;
							ArrayList<Calendar> listcal=JCalendar.getCalendars(ctx);
							for(m=0; m<listcal.size(); m++){
								if(listcal.get(m).name.equals(calname)){
									newid=listcal.get(m)._id;
									break;
								}
							}
							SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(ctx);
							SharedPreferences.Editor editor=settings.edit();
							editor.putString("calendars", String.valueOf(newid));
							editor.commit();
						}else{
							return;
						}
					}
				}else if(line.startsWith("X-WR-TIMEZONE:")){
					if(line.split(":").length>1)
						timezone=line.split(":")[1].trim();
				}else if(line.equals("BEGIN:VEVENT")){
					// Each VEVENT gets a fresh Events object bound to the current calendar id,
					// which the X-WR-CALNAME step above may just have set.
					isinevent=true;
					termin=new Events();
					termin.calendar_id=getCalenderID(ctx);
					termin.eventLocation="";
				}else if(line.equals("END:VEVENT")&&isinevent==true){
					// An event counts as existing when, for two all-day events, day and title
					// match, or otherwise when start, end and title are all equal. A new event is
					// added to list before insertion, so a second copy later in the same file is
					// skipped. An event rejected for a date before 1970 never reaches here, since
					// isinevent was cleared.
					isinevent=false;
					//Ankipen falls es bereits exisitert
					boolean found=false;
					for(n=0; n<list.size(); n++){
						if(termin.allDay==1&&list.get(n).allDay==1){
							GregorianCalendar cal=new GregorianCalendar(TimeZone.getDefault());
							GregorianCalendar cal2=new GregorianCalendar(TimeZone.getDefault());
							cal.setTimeInMillis(termin.dtstart);
							cal2.setTimeInMillis(list.get(n).dtstart);
							if(cal.get(GregorianCalendar.DAY_OF_MONTH)==cal2.get(GregorianCalendar.DAY_OF_MONTH)
										&&cal.get(GregorianCalendar.MONTH)==cal2.get(GregorianCalendar.MONTH)
										&&cal.get(GregorianCalendar.YEAR)==cal2.get(GregorianCalendar.YEAR)){
								if(termin.title.equals(list.get(n).title)){
									found=true;
									break;
								}
							}
						}else{
							if(termin.dtstart==list.get(n).dtstart
										&&termin.dtend==list.get(n).dtend
										&&termin.title!=null
										&&list.get(n).title!=null){
								if(termin.title.equals(list.get(n).title)){
									found=true;
									break;
								}
							}
						}
					}

					if(found==false){
						list.add(termin);
						int id=JCalendar.addEvent(ctx, termin);
						// A reminder and an alarm are created only when the event had a VALARM
						// block. The lead time is the TRIGGER value, or getAlarmvorlauf when that
						// is 0: a start at 08:00 with TRIGGER -PT15M gives a 15-minute reminder
						// and an alarm at 07:45. The reminder is always stored, but JAlarm is
						// scheduled only for alarm times still in the future.
						if(termin.hasAlarm==1){
							AlarmEvent event=new AlarmEvent();
							GregorianCalendar alarmCal=new GregorianCalendar(TimeZone.getDefault());
							alarmCal.setTimeInMillis(termin.dtstart);
							Reminders reminder=new Reminders();
							reminder.event_id=id;
							if(minutes!=0){
								reminder.minutes=minutes;
								alarmCal.add(GregorianCalendar.MINUTE, -minutes);
							}else{
								reminder.minutes=getAlarmvorlauf(ctx);
								alarmCal.add(GregorianCalendar.MINUTE, -getAlarmvorlauf(ctx));
							}
							JCalendar.addReminder(ctx, reminder);
							if(alarmCal.getTimeInMillis()>System.currentTimeMillis()){
								event.alarmTime=alarmCal.getTimeInMillis();
								event.dienststelle=getDienststelle(ctx).getDienststellenName();
								event.isEvent=true;
								event.snooze=false;
								event.isdienstlich=false;
								event.info=termin.description;
								JAlarm.startAlarm(ctx, event);
							}
						}
					}
					termin=null;
					minutes=0;
				}else if(line.indexOf("SUMMARY:")!=-1&&isinevent){
					//Name
					if(line.split(":").length>1)
						termin.title=line.split(":")[1];
				}else if(line.indexOf("DTSTART;VALUE=DATE")!=-1&&isinevent){
					//allDay Event
					String dtstart;
					// All-day form with value YYYYMMDD: four digits give the year, the next two
					// the month, reduced by one because GregorianCalendar months start at 0 (so 03
					// becomes index 2), and the last two the day, taken at midnight in the default
					// zone. Lines with other parameters, such as a TZID, match none of the DTSTART
					// branches and are skipped.
					dtstart=line.split(":")[1].trim();
					int year=Integer.parseInt(dtstart.substring(0, 4));
					dtstart=dtstart.substring(4);
					int month=Integer.parseInt(dtstart.substring(0, 2))-1;
					dtstart=dtstart.substring(2);
					int day=Integer.parseInt(dtstart.substring(0, 2));
					if(isgoogle){
						termin.dtstart=getTimeForTimezone(timezone, new GregorianCalendar(year, month, day, 0, 0, 0).getTimeInMillis());
					}else{
						termin.dtstart=new GregorianCalendar(year, month, day, 0, 0, 0).getTimeInMillis();
					}
					// A start before the local epoch drops the whole event: clearing isinevent
					// makes all remaining lines up to END:VEVENT, and that line itself, fall
					// through without effect.
					if(new GregorianCalendar(1970, GregorianCalendar.JANUARY, 1, 0, 0).getTimeInMillis()>termin.dtstart){
						isinevent=false;
						termin=null;
						Log.e(ctx.getString(R.string.app_name), "MyPreferences: runHelperImport(): " +
								line);
					}
				}else if(line.indexOf("DTEND;VALUE=DATE:")!=-1&&isinevent){
					// All-day end date, parsed the same way. allDay is set only when the end
					// equals the start already read, so this relies on DTSTART appearing earlier
					// in the same event; an end on the following day leaves allDay untouched.
					String dtend=line.split(":")[1].trim();
					//allDay Event
					int year=Integer.parseInt(dtend.substring(0, 4));
					dtend=dtend.substring(4);
					int month=Integer.parseInt(dtend.substring(0, 2))-1;
					dtend=dtend.substring(2);
					int day=Integer.parseInt(dtend.substring(0, 2));
					if(isgoogle){
						termin.dtend=getTimeForTimezone(timezone, new GregorianCalendar(year, month, day, 0, 0, 0).getTimeInMillis());
					}else{
						termin.dtend=new GregorianCalendar(year, month, day, 0, 0, 0).getTimeInMillis();
					}
					if(termin.dtstart==termin.dtend){
						termin.allDay=1;
					}
				}else if(line.indexOf("DTSTART:")!=-1&&isinevent){
					//Not allDay event
					//DTSTART:20120704T075500
					int year=0;
					int month=0;
					int day=0;
					int hh=0;
					int mm=0;
					String dtstart;
					// Timed form YYYYMMDDTHHMMSS: after the day is read, substring(3) skips the
					// two day digits and the T, then hours and minutes are read; seconds and a
					// trailing Z are ignored. A time part that does not parse falls back to 00:00.
					dtstart=line.split(":")[1].trim();
					year=Integer.parseInt(dtstart.substring(0, 4));
					dtstart=dtstart.substring(4);
					month=Integer.parseInt(dtstart.substring(0, 2))-1;
					dtstart=dtstart.substring(2);
					day=Integer.parseInt(dtstart.substring(0, 2));
					dtstart=dtstart.substring(3);
					try{
						hh=Integer.parseInt(dtstart.substring(0, 2));
						dtstart=dtstart.substring(2);
						mm=Integer.parseInt(dtstart.substring(0, 2));
					}catch(Exception timeErr){
						Log.e(ctx.getString(R.string.app_name), "MyPreferences - runHelperImport " + timeErr.getMessage());
						hh=0;
						mm=0;
					}
					if(isgoogle){
						termin.dtstart=getTimeForTimezone(timezone, new GregorianCalendar(year, month, day, hh, mm, 0).getTimeInMillis());
					}else{
						termin.dtstart=new GregorianCalendar(year, month, day, hh, mm, 0).getTimeInMillis();
					}
					if(new GregorianCalendar(1970, GregorianCalendar.JANUARY, 1, 0, 0).getTimeInMillis()>termin.dtstart){
						isinevent=false;
						termin=null;
						Log.e(ctx.getString(R.string.app_name), "MyPreferences: runHelperImport(): " + line);
					}
				}else if(line.indexOf("DTEND:")!=-1&&isinevent){
					//DTEND:20131026T140000
					int year=0;
					int month=0;
					int day=0;
					int hh=0;
					int mm=0;
					String dtend;
					// Timed end, parsed like the timed start above; an end equal to the start
					// marks the event all-day.
					dtend=line.split(":")[1];
					//not allDay Event
					year=Integer.parseInt(dtend.substring(0, 4));
					dtend=dtend.substring(4);
					month=Integer.parseInt(dtend.substring(0, 2))-1;
					dtend=dtend.substring(2);
					day=Integer.parseInt(dtend.substring(0, 2));
					//20120704T080000
					dtend=dtend.substring(3);
					try{
						hh=Integer.parseInt(dtend.substring(0, 2));
						dtend=dtend.substring(2);
						mm=Integer.parseInt(dtend.substring(0, 2));
					}catch(Exception timeErr){
						Log.e(ctx.getString(R.string.app_name), "MyPreferences - runHelperImport " + timeErr.getMessage());
						hh=0;
						mm=0;
					}
					if(isgoogle){
						termin.dtend=getTimeForTimezone(timezone, new GregorianCalendar(year, month, day, hh, mm, 0).getTimeInMillis());
					}else{
						termin.dtend=new GregorianCalendar(year, month, day, hh, mm, 0).getTimeInMillis();
					}
					if(termin.dtstart==termin.dtend){
						termin.allDay=1;
					}
				}else if(line.indexOf("BEGIN:VALARM")!=-1&&isinevent){
					//Alarm
					termin.hasAlarm=1;
					// Inside a VALARM, DESCRIPTION lines are skipped so the alarm's text does not
					// replace the event description, and TRIGGER lines are read only here.
					isinvalarm=true;

				}else if(line.indexOf("END:VALARM")!=-1&&isinevent){
					isinvalarm=false;
				}else if(line.indexOf("DESCRIPTION:")!=-1&&isinevent&&isinvalarm==false){
					if(line.split(":").length>1)
						termin.description=line.split(":")[1].trim();
				}else if(line.indexOf("TRIGGER:")!=-1&&isinevent&&isinvalarm){
					// Relative triggers start with -P: the number before D is days, T is removed,
					// then the numbers before H and M are hours and minutes; seconds are ignored.
					// Anything else is read as an absolute date-time when at least 12 characters
					// long, or as zero for P0D.
					String trigger=line.split(":")[1];
					if(trigger.substring(0, 2).equals("-P")){
						//-P0DT0H30M0S
						//-P0D
						//-PT15M
						int days=0;
						int hh=0;
						int mm=0;
						trigger=trigger.replace("-P", "");
						if(trigger.indexOf("D")!=-1){
							days=Integer.parseInt(trigger.substring(0, trigger.indexOf("D")));
							trigger=trigger.substring(trigger.indexOf("D")+1);
						}
						trigger=trigger.replace("T", "");
						if(trigger.indexOf("H")!=-1){
							hh=Integer.parseInt(trigger.substring(0, trigger.indexOf("H")));
							trigger=trigger.substring(trigger.indexOf("H")+1);
						}
						if(trigger.indexOf("M")!=-1){
							mm=Integer.parseInt(trigger.substring(0, trigger.indexOf("M")));
							trigger=trigger.substring(trigger.indexOf("M")+1);
						}
						// Lead time in minutes: -P0DT0H30M0S gives 0 days, 0 hours and 30 minutes,
						// so 30; -PT15M gives 15; -P1D gives 1 × 24 × 60 = 1440.
						minutes=days
											*24
											*60
									+hh
											*60
									+mm;
					}else{
						try{
							if(trigger.length()>=12){
								int year=Integer.parseInt(trigger.substring(0, 4));
								trigger=trigger.substring(4);
								int month=Integer.parseInt(trigger.substring(0, 2))-1;
								trigger=trigger.substring(2);
								int day=Integer.parseInt(trigger.substring(0, 2));
								trigger=trigger.substring(3);
								int hh=Integer.parseInt(trigger.substring(0, 2));
								trigger=trigger.substring(2);
								int mm=Integer.parseInt(trigger.substring(0, 2));
								// Absolute trigger: the lead time is the event start minus the
								// trigger instant, both in the default zone; a trigger 30 minutes
								// before the start gives 1,800,000 ms / 60000 = 30. A trigger
								// after the start gives a negative value, which the alarm step
								// treats as nonzero.
								long diff=termin.dtstart
													-new GregorianCalendar(year, month, day, hh, mm).getTimeInMillis();
								double diffMinutes=diff
											/60000.0;
								minutes=(int) diffMinutes;
							}else{
								if(trigger.equals("P0D")){
									minutes=0;
								}
							}
						}catch(Exception triggerErr){
							Log.e(ctx.getString(R.string.app_name), "MyPreferences - runHelperImport " + triggerErr.getMessage());
							minutes=0;
						}
					}
				}
			}

		}catch(IOException e){
			// Only I/O errors are caught here. A NumberFormatException or
			// StringIndexOutOfBoundsException from a malformed date or trigger outside the inner
			// try blocks leaves the method after the finally block, with the events read up to
			// that point already written to the calendar.
			Log.e(ctx.getString(R.string.app_name), "MyPreferences - runHelperImport " + e.getMessage());
		}finally{
			if(reader!=null){
				try{
					reader.close();
				}catch(IOException e){}
			}
		}
		return;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The preference XML must be loaded before any findPreference call below, and ctx must be
		// set before the listeners that use it can fire.
		addPreferencesFromResource(R.xml.preferences);
		ctx=this;
		// The action bar is hidden when DienstplanerMain.hasMenuButton reports true.
		if(DienstplanerMain.hasMenuButton(this)){
			ActionBar bar=getActionBar();
			if(bar!=null){
				bar.hide();
			}
		}
		// Same rotation mapping as onResume, applied once at creation.
		if(getRotation(this).equals(getString(R.string.rotation_sensor))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}else if(getRotation(this).equals(getString(R.string.rotation_landscape))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else if(getRotation(this).equals(getString(R.string.rotation_portrait))){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mOptAlarm=findPreference("opt_alarm");
		mOptOther=findPreference("opt_other");
		mOptReg=findPreference("opt_reg");
		mOptKal=findPreference("opt_kal");
		mOptAlg=findPreference("opt_alg");
		// Each category preference opens its own settings activity; returning false leaves the
		// click unconsumed for the framework's default handling.
		mOptAlg.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, MyPreferences_plan.class);
				startActivityForResult(i, 0);
				return false;
			}
		});
		mOptAlarm.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, MyPreferences_alarm.class);
				startActivityForResult(i, 0);
				return false;
			}
		});
		mOptOther.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, MyPreferences_other.class);
				startActivityForResult(i, 0);
				return false;
			}
		});
		mOptReg.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, MyPreferences_reg.class);
				startActivityForResult(i, 0);
				return false;
			}
		});
		mOptKal.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent i=new Intent(ctx, MyPreferences_kal.class);
				startActivityForResult(i, 0);
				return false;
			}
		});
		mBackup=findPreference("backup");
		mRestore=findPreference("restore");

		mListUpdatePeriod=(ListPreference) findPreference("updateperiod");

		mChkBoxUpdate=(CheckBoxPreference) findPreference("autoupdate");
		mDlPlanVonServer=findPreference("dlplan");
		mPrefManualUpdate=findPreference("manualupdate");
		// Labels are set in code to match UpdateArrayVal index by index: daily, weekly, monthly.
		String[] UpdateArrayEntries={
					ctx.getString(R.string.list_itm_everyday),
					ctx.getString(R.string.list_itm_everyweek),
					ctx.getString(R.string.list_itm_everymonth)};
		mListUpdatePeriod.setEntries(UpdateArrayEntries);
		mListUpdatePeriod.setEntryValues(UpdateArrayVal);

		//-----------------Dplan vom Webserver Start--------------------------
		mDlPlanVonServer.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference){
				// The bundled standard plan is written to internal storage before the download
				// starts.
				saveStdDst(ctx);
				// Indeterminate and cancelable by the user; the worker thread dismisses it when
				// the download returns.
				pd=ProgressDialog.show(ctx, ctx.getString(R.string.title_load_plans), ctx.getString(R.string.title_warten), true,
							true);
				new Thread(new Runnable(){

					public void run(){

						// A non-null result from downloadFirstTime counts as success; the toast is
						// posted to the UI thread because this code runs on the worker thread.
						if(PlanUpd.downloadFirstTime(ctx, "xml")!=null){
							runOnUiThread(new Runnable(){

								@Override
								public void run(){
									Toast.makeText(ctx, ctx.getString(R.string.toast_ok_dlplans), Toast.LENGTH_SHORT).show();
								}
							});

						}else{
							runOnUiThread(new Runnable(){

								@Override
								public void run(){
									Toast.makeText(ctx, ctx.getString(R.string.toast_error_dlplans), Toast.LENGTH_SHORT).show();
								}
							});
						}
						if(pd!=null){
							pd.dismiss();
						}
					}
				}).start();
				return true;
			}
		});
		//-----------------Dplan vom Webserver ENDE--------------------------
		mChkBoxUpdate.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference, Object newValue){
				// Enabling auto-update schedules the next run one period after now, truncated to
				// the whole minute: at 10:17:42 with 1440 minutes the next run is 10:17:00 the
				// following day. newValue is used because the checkbox is stored only after this
				// listener returns true, and the period is multiplied in long arithmetic to
				// milliseconds. JUpdate.deactivate is called before activate; disabling only
				// deactivates.
				if(((Boolean) newValue).booleanValue()==true){
					//Timer anmachen
					long time=System.currentTimeMillis();
					GregorianCalendar cal=new GregorianCalendar(TimeZone.getDefault());
					cal.setTimeInMillis(time);
					cal.set(GregorianCalendar.SECOND, 0);
					cal.set(GregorianCalendar.MILLISECOND, 0);
					time=cal.getTimeInMillis();
					time+=getUpdatePeriode(preference.getContext())
								*60L
								*1000L;
					JUpdate.deactivate(preference.getContext());
					JUpdate.activate(time, preference.getContext());
				}else{
					JUpdate.deactivate(preference.getContext());
				}
				return true;
			}
		});
		mListUpdatePeriod.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

			public boolean onPreferenceChange(Preference preference, Object newValue){
				// Uses newValue rather than getUpdatePeriode because the framework stores the new
				// value only after this listener returns true; while auto-update is off the change
				// is stored but nothing is rescheduled.
				if(getAutoUpdate(preference.getContext())){
					long time=System.currentTimeMillis();
					GregorianCalendar cal=new GregorianCalendar(TimeZone.getDefault());
					cal.setTimeInMillis(time);
					cal.set(GregorianCalendar.SECOND, 0);
					cal.set(GregorianCalendar.MILLISECOND, 0);
					time=cal.getTimeInMillis();

					//nächste Alarmzeit setzen (Periode in Minuten)
					JUpdate.deactivate(preference.getContext());
					JUpdate.activate((time+Long.parseLong(newValue.toString())*60L*1000L), preference.getContext());
				}
				return true;
			}
		});
		//-----------------manuelles Update Start--------------------------
		mPrefManualUpdate.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference){
				// Non-cancelable dialog shown while JUpdate.findUpdate runs on a worker thread;
				// the branches below act on its integer result.
				pd=ProgressDialog.show(ctx, ctx.getString(R.string.title_check_upd), ctx.getString(R.string.title_warten), true, false);
				new Thread(new Runnable(){

					@Override
					public void run(){
						int upd=JUpdate.findUpdate(ctx, 1);
						// Results 2 and 3 enable the update icon and close the dialog. Every other
						// result disables the icon: 4 runs the install, 0 shows the no-update
						// toast and 1 the new-plans toast.
						if(upd==2||upd==3){
							if(pd!=null){
								pd.dismiss();
							}
							JUpdate.enableUpdateIcon(ctx);
						}else{
							JUpdate.disableUpdateIcon(ctx);
							if(upd==4){
								if(pd!=null){
									pd.dismiss();
								}
								// For result 4 a second dialog is posted to the UI thread,
								// autoinstall then runs on this worker thread with the installer
								// address built from URL_SERVER1, and a later post closes the
								// dialog.
								runOnUiThread(new Runnable(){

									public void run(){
										pd=ProgressDialog.show(ctx, "Update...",
													"Update wird durchgeführt und danach die App beendet...", true, false);
									}
								});
								JUpdate.autoinstall(ctx.getApplicationContext(), URL_SERVER1+"/Dienstplaner3.apk",
											null, 1);
								runOnUiThread(new Runnable(){

									public void run(){
										pd.dismiss();
									}
								});
							}else{
								if(pd!=null){
									pd.dismiss();
								}
								if(upd==0){
									runOnUiThread(new Runnable(){

										public void run(){
											Toast.makeText(ctx, ctx.getString(R.string.toast_no_update),
														Toast.LENGTH_LONG).show();
										}
									});
								}else if(upd==1||upd==3){
									runOnUiThread(new Runnable(){

										public void run(){
											Toast.makeText(ctx, ctx.getString(R.string.message_new_plans2),
														Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
					}
				}).start();
				return true;
			}
		});
		//-----------------manuelles Update ENDE--------------------------
		getListView().setMinimumHeight(0);

		mBackup.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference){
				new Thread(new Runnable(){

					@Override
					public void run(){
						// The backup itself runs on the worker thread; only the result toast is
						// posted to the UI thread.
						if(JBackup.backup(ctx)){
							ctx.runOnUiThread(new Runnable(){

								public void run(){

									Toast.makeText(ctx, ctx.getString(R.string.toast_ok_backup),
												Toast.LENGTH_LONG).show();
								}
							});
						}else{
							ctx.runOnUiThread(new Runnable(){

								public void run(){

									Toast.makeText(ctx, ctx.getString(R.string.toast_error_backup),
												Toast.LENGTH_LONG).show();
								}
							});
						}

					}
				}).start();
				return true;
			}
		});
		mRestore.setOnPreferenceClickListener(new OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference){
				new Thread(new Runnable(){

					@Override
					public void run(){

						// After a successful restore the toast is posted and the thread sleeps 3
						// seconds so it can show; then the activity finishes and System.exit ends
						// the process. A failed restore shows nothing.
						if(JBackup.restore(ctx)){

							try{
								runOnUiThread(new Runnable(){

									public void run(){

										Toast.makeText(ctx,
													ctx.getString(R.string.toast_ok_backup2), Toast.LENGTH_LONG).show();
									}
								});
								Thread.sleep(3000);
							}catch(InterruptedException e){}

							finish();
							System.exit(0);
						}
					}
				}).start();
				return true;
			}
		});
	}

	public static boolean isExternalStorageReadOnly(){
		// True only for the MEDIA_MOUNTED_READ_ONLY state.
		String extStorageState=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
	}
	public static boolean isExternalStorageAvailable(){
		// True only for MEDIA_MOUNTED, the read-write state; read-only media give false.
		String extStorageState=Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(extStorageState);
	}
	public boolean copyFile(String src, String dst) throws IOException{
		// Instance shortcut that copies into the app's internal storage using the ctx field, so it
		// needs onCreate to have run.
		return copyFile(ctx, false, src, dst);
	}
	/***
	 * Kopiert eine Datei auf den externen Speicher oder in den internen Speicher der App
	 * 
	 * @param external
	 *            true benutzt den externen Speicher als Destination
	 *            false schreibt dst in den internen Speicher der App
	 */
	public static boolean copyFile(Context ctx, boolean external, String src, String dst) throws IOException{
		// External mode deletes any existing file at path dst and copies byte by byte. It returns
		// false without touching dst when JExport reports external storage missing or read-only.
		// Internal mode treats dst as a file name in the app's private files directory and copies
		// in one FileChannel transfer. A missing src throws FileNotFoundException to the caller in
		// both modes, and internal-mode I/O errors propagate rather than returning false.
		boolean ret=false;
		if(external==true){
			if(JExport.isExternalStorageAvailable()&&(!JExport.isExternalStorageReadOnly())){
				File file=new File(dst);
				if(file.exists()==true){
					file.delete();
				}
				FileInputStream fin=new FileInputStream(src);
				OutputStream os=null;
				try{
					os=new FileOutputStream(file);
					int b;
					for(b=fin.read(); b!=-1; b=fin.read()){
						os.write(b);
						os.flush();
					}
					ret=true;
				}catch(Exception ex){
					Log.e(ctx.getString(R.string.app_name), "MyPreferences - copyFile " + ex.getMessage());
				}finally{
					try{
						if(os!=null) os.close();
						if(fin!=null) fin.close();
					}catch(IOException ex){
						ret=false;
						Log.e(ctx.getString(R.string.app_name), "MyPreferences - copyFile " + ex.getMessage());
					}
				}
			}
		}else{
			FileChannel inChannel=new FileInputStream(src).getChannel();
			FileOutputStream fout=ctx.openFileOutput(dst, Context.MODE_PRIVATE);
			FileChannel outChannel=fout.getChannel();

			try{
				inChannel.transferTo(0, inChannel.size(), outChannel);
			}finally{
				if(inChannel!=null) inChannel.close();
				if(outChannel!=null) outChannel.close();
			}
			ret=true;
		}
		return ret;
	}

	/***
	 * gibt die Alarmtone-URI zurück
	 */
	public static String getRingtoneURI(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// null when no tone has been chosen.
		return prefs.getString("alarmtone", null);
	}

	/***
	 * Liefert die Ausnahmen für den Dienstplanwecker zurück
	 */
	public static String getDplanAusnahmen(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("dplanalarmausnahmen", null);
	}

	/***
	 * Gibt Liste der Namen der Dienststellen zurück
	 */
	public static String[] getDplanEinheiten(Context context, boolean all){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is unit names joined by SEPARATOR. An empty string means the user chose
		// none and gives null. null, "#ALL#" or all = true rebuild the list from every loaded
		// unit. Any other value is returned as stored if every name still matches a loaded unit,
		// ignoring case, and is rebuilt otherwise.
		String res=prefs.getString("dplaneinheiten", null);
		String[] sresult;
		if(res==null||(res!=null&&res.length()!=0)){
			boolean load=false;
			if(res!=null&&!res.equalsIgnoreCase("#ALL#")&&!all){
				sresult=res.split(SEPARATOR, 0);
				//prüfen ob alle gespeicherten Dienststellen noch vorhanden sind
				JDplanLogik dplan=new JDplanLogik(context);
				ArrayList<JDienststelle> alldst=dplan.getAllDienststellen(context);
				if(alldst!=null){
					for(int m=0; m<sresult.length; m++){
						boolean founddst=false;
						for(int n=0; n<alldst.size(); n++){
							if(sresult[m].equalsIgnoreCase(alldst.get(n).getDienststellenName())){
								founddst=true;
								break;
							}
						}
						if(!founddst){
							load=true;
							break;
						}
					}
					if(!load){
						return sresult;
					}
				}else{
					load=true;
				}
			}else{
				load=true;
			}
			sresult=null;
			// Rebuild: copies the standard plan, loads all units and joins the names of those
			// whose start tag is not -1, each followed by SEPARATOR. Split with limit 0 drops the
			// trailing empty entry, so units A and B give ["A", "B"]; with no qualifying unit the
			// result is null.
			if(load){
				saveStdDst(context);
				JDplanLogik dpl=new JDplanLogik(context);
				dpl.loadAll();
				ArrayList<JDienststelle> result=dpl.getAllDienststellen(context);
				if(result!=null){
					String einheiten=null;
					for(int n=0; n<result.size(); n++){
						if(result.get(n).getStartTag()!=-1){
							if(einheiten==null){
								einheiten="";
							}
							einheiten+=result.get(n).getDienststellenName()+SEPARATOR;
						}
					}
					// The rebuilt list is saved only when nothing specific was stored (null or
					// "#ALL#"); a stale explicit selection is returned rebuilt but left unchanged
					// in storage. Putting null removes the key.
					if(res==null||res.equalsIgnoreCase("#ALL#")){
						SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor=settings.edit();
						editor.putString("dplaneinheiten", einheiten);
						editor.commit();
					}
					if(einheiten!=null){
						sresult=einheiten.split(SEPARATOR, 0);
					}else{
						sresult=null;
					}
				}else{
					sresult=null;
				}
			}
		}else{
			//User will keine Einheiten angezeigt haben
			sresult=null;
		}
		return sresult;
	}
	public static String[] getDplanEinheiten(Context context){
		return getDplanEinheiten(context, false);
	}
	/***
	 * Liefert ID des selektierten Kalenders zurück
	 */
	public static int getCalenderID(Context context){
		int id;
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// A stored id is parsed and returned as is; a non-numeric value throws
		// NumberFormatException.
		String strcalID=prefs.getString("calendars", null);
		if(strcalID!=null&&strcalID.length()!=0){
			id=Integer.parseInt(strcalID);
		}else{
			//Standard-ID ermitteln
			ArrayList<Calendar> list=JCalendar.getCalendars(context);
			// Without a stored id, the calendar whose name equals the account name from
			// DienstplanerMain, ignoring case, is chosen and its id saved for later calls; -1
			// means no match, no calendars or no account.
			String acc=DienstplanerMain.getAccountmailname(context);
			if(list!=null&&acc!=null){
				for(int n=0; n<list.size(); n++){
					String strname=list.get(n).name;
					if(strname.equalsIgnoreCase(acc)){
						//gefunden-> id speichern!
						SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor=settings.edit();
						editor.putString("calendars", String.valueOf(list.get(n)._id));
						editor.commit();
						return list.get(n)._id;
					}
				}
				return -1;
			}
			id=-1;
		}
		return id;
	}
	public static String getCalenderName(Context context){
		// Looks up the selected id among the provider's calendars; null when the id is -1 or
		// unknown, or when no calendar list is available.
		int id=getCalenderID(context);
		ArrayList<Calendar> list=JCalendar.getCalendars(context);
		if(list!=null){
			for(int n=0; n<list.size(); n++){
				if(list.get(n)._id==id){
					return list.get(n).name;
				}
			}
			return null;
		}else{
			return null;
		}
	}
	public static String getWerbungKey(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		String strkey=prefs.getString("keywerbung", null);
		// Accepted only when 38 to 40 characters long before trimming; anything else, including an
		// unset key, gives null.
		if(strkey!=null&&strkey.length()>=38&&strkey.length()<=40){
			return strkey.trim();
		}else{
			return null;
		}
	}
	public static int getAlarmvorlauf(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Lead time in minutes used by runHelperImport when an imported alarm has no trigger of
		// its own; unset gives 0, and a non-numeric value throws NumberFormatException.
		String stralarmvorlauf=prefs.getString("alarmvorlauf", null);
		if(stralarmvorlauf==null){
			return 0;
		}else{
			return Integer.parseInt(stralarmvorlauf);
		}
	}
	public static boolean getDienstplanwecker(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// false when the key was never stored.
		return prefs.getBoolean("dienstplanwecker", false);
	}
	public static boolean getNotificationIconEnabled(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("notalarmicon", false);
	}
	public static boolean getAlarmsanft(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("alarmsanft", false);
	}
	public static boolean getSearcher(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return false;
	}
	public static boolean getDisableAlarm(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("disableAlarm", false);
	}
	public static boolean getHideTerminarten(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("defdienste", false);
	}
	public static boolean getEigeneDienstePlan(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("eigenediensteplan", false);
	}
	/***
	 * Liefert das eingestellte Alarmprofil zurück
	 */
	public static int getProfileAlarm(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string by a list preference and parsed to int, so a non-numeric stored value
		// throws NumberFormatException.
		String res=prefs.getString("profileAlarm", "3");
		return Integer.parseInt(res);
	}
	public static boolean getDuzueb(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("duzueb", false);
	}
	public static boolean getDuzevents(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("duzevent", false);
	}
	public static boolean getDuzost(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("duzost", false);
	}
	public static String getDuzwerte(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString("duzentry", "2.88;1.28;0.77;0.64");
	}
	public static boolean getDuzFWPOL(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("duzfwpol", true);
	}
	/**
	 * commit writes synchronously and returns only after the value is stored, as in the other
	 * setters here.
	 */
	public static void setDuzwerte(Context context, String werte){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString("duzentry", werte);
		editor.commit();
	}
	public static void setDuzFWPOL(Context context, boolean fwpol){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("duzfwpol", fwpol);
		editor.commit();
	}
	public static boolean getDuzanzeige(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("duzanzeige", false);
	}
	public static boolean getSpeechalarm(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("speechalarm", false);
	}
	public static void setSpeechalarm(Context context, boolean enabled){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("speechalarm", enabled);

		editor.commit();
	}
	public static boolean getUebanzeige(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("uebanzeige", true);
	}
	public static void setPolTrue(Context context){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("polenable", true);

		editor.commit();
	}
	public static boolean getPol(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("polenable", false);
	}
	public static boolean getAutoUpdate(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when never stored, so the period listener reschedules until the
		// checkbox value has been saved as false.
		return prefs.getBoolean("autoupdate", true);
	}
	public static void setTestPolFalse(Context context){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("testPol", false);

		editor.commit();
	}
	public static boolean getTestPol(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("testPol", true);
	}
	public static boolean getEigeneDiensteAnzeigeKalender(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return (prefs.getBoolean("dienstanzeige", false));
	}
	public static boolean getShowAllCalendars(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("showallcal", false);
	}
	public static long getUpdatePeriode(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string of minutes and defaulting to 10080, seven days. It is returned as
		// long so callers can multiply to milliseconds without int overflow: for 43200 minutes,
		// 43200 × 60 × 1000 = 2,592,000,000, which exceeds the int maximum.
		String periode=prefs.getString("updateperiod", "10080");
		return Integer.parseInt(periode);
	}
	public static int getFrontCamId(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as an int, unlike most keys here; -1 when unset.
		return (prefs.getInt("changecam", -1));
	}
	public static void saveEigeneTermineList(Context context, ArrayList<JEigenTermin> list){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		// Each entry is name, von, bis, dienstlich and color joined by ";-;", with SEPARATOR only
		// between entries. A null or empty list stores null, which removes the key so that
		// getEigeneTermineList returns null. Field values must not contain either delimiter, or
		// reading them back splits them wrongly.
		String strval=null;
		if(list!=null && list.size()>0){
			if(strval==null){
				strval="";
			}
			for(int n=0; n<list.size(); n++){
				strval+=list.get(n).name+";-;"+list.get(n).von+";-;"+list.get(n).bis+";-;"+list.get(n).dienstlich+";-;"+list.get(n).color;
				if(n+1<list.size()) strval+=SEPARATOR;
			}
		}
		editor.putString("eigenediensteliste", strval);
		editor.commit();
	}
	/**
	 * Helle Zufallsfarbe erzeugen mit relativ starken RGB-Anteilen
	 */
	public static String getRandomColor(){

		// Each channel is drawn from 128 to 255, so the colour is always light. The mask drops
		// alpha and the result is #RRGGBB in upper-case hex; for example red 200, green 130, blue
		// 255 gives #C882FF.
		Random random=new Random();

		int red=random.nextInt(128)+128;
		int green=random.nextInt(128)+128;
		int blue=random.nextInt(128)+128;
		return String.format("#%06X", (0xFFFFFF & Color.rgb(red, green, blue)));
	}
	public static ArrayList<JEigenTermin> getEigeneTermineList(Context context){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		String strlist=prefs.getString("eigenediensteliste", null);
		// savelist turns true when any entry lacks a colour; the list is then written back in the
		// full five-field form, so the random colour stays fixed from then on.
		boolean savelist=false;
		if(strlist!=null){
				ArrayList<JEigenTermin> list=new ArrayList<JEigenTermin>();
				String[] arrList=strlist.split(SEPARATOR);

				for(int n=0; n<arrList.length; n++){
					// Three fields leave dienstlich at its default, four also parse dienstlich,
					// and five add the stored colour; "true" or "1", ignoring case, mean
					// dienstlich. Fewer than three fields throw ArrayIndexOutOfBoundsException,
					// which is logged and skips that entry, so an empty stored string gives an
					// empty list.
					String[] arrListItems=arrList[n].split(";-;");
					try{
						if(arrListItems!=null){
							JEigenTermin itm=new JEigenTermin();
							itm.name=arrListItems[0];
							itm.von=arrListItems[1];
							itm.bis=arrListItems[2];
							if(arrListItems.length==4){
								if(arrListItems[3].equalsIgnoreCase("true")||arrListItems[3].equalsIgnoreCase("1")){
									itm.dienstlich=true;
								}else{
									itm.dienstlich=false;
								}
							}
							if(arrListItems.length==5){
								itm.color=arrListItems[4];
								if(arrListItems[3].equalsIgnoreCase("true")||arrListItems[3].equalsIgnoreCase("1")){
									itm.dienstlich=true;
								}else{
									itm.dienstlich=false;
								}
							}else{
								itm.color=getRandomColor();
								savelist=true;
							}
							list.add(itm);
						}
					}catch(Exception e){
						Log.e(context.getString(R.string.app_name), "MyPreferences - getEigeneTermineList " + e.getMessage());
					}
				}
				if(savelist){
					saveEigeneTermineList(context, list);
				}
				return list;
		  }
		return null;
	}
	/***
	 * Liefert zurück was beim Start der App als erstes angezeigt werden soll
	 */
	public static String getShowFirst(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to the R.string.tab_dplan text when unset.
		return preferences.getString("showfirst", context.getString(R.string.tab_dplan));
	}

	public static String getWebastoNr(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("webastonr", null);
	}
	public static String getWebastoRufnummer(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("webastorufnummer", null);
	}
	public static int getWebastoMins(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		String min=preferences.getString("webastomin", "60");
		// Stored as a string, default 60, and parsed to int; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(min);
	}
	public static int getWebastoVerzoegerung(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		String secs=preferences.getString("webastoverzoegerung", "0");
		// Stored as a string, default 0, and parsed to int like the minutes above.
		return Integer.parseInt(secs);
	}
	public static void setWebastoNr(Context context, String nr){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString("webastonr", nr);
		editor.commit();
	}
	public static void setWebastoTimer(Context context, long timestamp){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("webastotimer", timestamp);
		editor.commit();
	}
	public static long getWebastoTimer(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// -1 when no timer has been stored.
		return preferences.getLong("webastotimer", -1);
	}
	public static String getWebastoMode(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("listwebasto1", "WINTER");
	}
	public static void setWebastoPin(Context context, String pin){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString("webastopin", pin);
		editor.commit();
	}
	public static String getWebastoPin(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("webastopin", "1234");
	}
	public static void setWebastoLaststart(Context context, long time){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("webastolaststart", time);
		editor.commit();
	}
	public static long getWebastoLaststart(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// 0 when no start has been stored.
		return preferences.getLong("webastolaststart", 0);
	}
	public static void setWebastoMode(Context context, String mode){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString("listwebasto1", mode);
		editor.commit();
	}
	public static boolean getHideRhythm(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("hiderhythm", false);
	}
	public static void setHideRhythm(Context context, boolean hidden){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("hiderhythm", hidden);
		editor.commit();
	}
	public static String getRotation(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to the sensor value; onCreate and onResume compare the result with three
		// resource strings.
		return preferences.getString("approtation", context.getString(R.string.rotation_sensor));
	}
	public static boolean getForceAlarm(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("forceAlarm", false);
	}
	public static boolean getGeburtstag(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("geburtstag", false);
	}
	public static boolean getWhatsappUse(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("avawhatsapp", false);
	}
	public static boolean getSimCheck(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("simcheck", false);
	}
	public static boolean getPassCheck(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("passcheck", false);
	}

	public static boolean getWebasto(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("webasto", false);
	}
	public static boolean getWebastoAcclim(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, unlike most boolean keys here.
		return preferences.getBoolean("webastoacclim", true);
	}
	public static void setWebastoAcclim(Context context, boolean enabled){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("webastoacclim", enabled);

		editor.commit();
	}
	public static String getWebastoVersion(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString("webastoversion", null);
	}
	public static void setWebastoVersion(Context context, String version){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putString("webastoversion", version);

		editor.commit();
	}
	public static boolean getHideFree(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("hidefree", false);
	}
	public static boolean getWebastoBuy(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("webastobuy", false);
	}
	public static void setWebastoBuy(Context context, boolean enabled){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("webastobuy", enabled);

		editor.commit();
	}
	public static boolean getSecurityBuy(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("securitybuy", false);
	}
	public static void setSecurityBuy(Context context, boolean enabled){
		SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("securitybuy", enabled);

		editor.commit();
	}
	public static boolean getRefresh(Context context){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("refresh", true);
	}
	/**
	 * Liefert die JDienstelle-Klasse mit Gruppeninformationen zurück.
	 */
	public synchronized static JDienststelle getDienststelle(Context context){
		// Delegates with inwidget false, so warning dialogs may be shown and context must be able
		// to host an AlertDialog.
		return getDienststelle(context, false);
	}

	/**
	 * Resolves the unit from "dienststellen" in stages. An unset value or the text "null" is
	 * replaced by the standard unit. If setDienststelle rejects the name while getPol is true,
	 * plans are downloaded and the name retried. If still no unit is active, the standard one is
	 * used, and the stored group, if any, is applied last. The method is synchronized on the
	 * class, so concurrent callers run one at a time.
	 */
	public synchronized static JDienststelle getDienststelle(Context context, boolean inwidget){
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		String strdst=preferences.getString("dienststellen", null);
		JDplanLogik logik=new JDplanLogik(context);
		if(strdst==null||strdst.trim().equals("null")){
			// Standard-Dienststelle nehmen
			saveStdDst(context);
			strdst=logik.getStdDienststelle(context);
			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor=settings.edit();
			editor.putString("dienststellen", strdst);
			// Clearing the group removes the key, so the group step at the end finds nothing and a
			// group chosen for another unit is not applied to this one.
			editor.putString("dienstgruppen", null);

			editor.commit();
		}
		if(!logik.setDienststelle(strdst)&&getPol(context)){
			//pol schlecht-> nochmal versuchen über Web zu laden
			PlanUpd.downloadFirstTime(context, "xml");
			boolean res=logik.setDienststelle(strdst);
			// Outside a widget, a failed retry or a unit whose start tag is -1 shows a warning
			// dialog instead of saving. Otherwise, and always in widget mode, the name is saved
			// and the group cleared.
			if(!inwidget){
				if(res){
					if(logik.getAktDienststelle()!=null&&logik.getAktDienststelle().getStartTag()==-1){
						AlertDialog.Builder builder=new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.title_warnung));
						builder.setIcon(R.drawable.icon);

						builder.setCancelable(true);
						builder.setMessage(context.getString(R.string.message_dlfirsttime));
						builder.setNegativeButton(context.getString(R.string.btn_close), new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.cancel();
							}
						});

						builder.create().show();
					}else{
						SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor=settings.edit();
						editor.putString("dienststellen", strdst);
						editor.putString("dienstgruppen", null);

						editor.commit();
					}
				}else{
					AlertDialog.Builder builder=new AlertDialog.Builder(context);
					builder.setTitle(context.getString(R.string.title_warnung));
					builder.setIcon(R.drawable.icon);
					builder.setCancelable(true);
					builder.setMessage(context.getString(R.string.message_dlfirsttime));
					builder.setNegativeButton(context.getString(R.string.btn_close), new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which){
							dialog.cancel();
						}
					});

					builder.create().show();
				}

			}else{
				SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor=settings.edit();
				editor.putString("dienststellen", strdst);
				editor.putString("dienstgruppen", null);

				editor.commit();
			}
		}
		JDienststelle dienststelle=logik.getAktDienststelle();
		// Last fallback when no unit became active: rewrite the standard plan, select its default
		// unit and store it. This may still leave null, which is logged below and returned.
		if(dienststelle==null){
			saveStdDst(context);
			strdst=logik.getStdDienststelle(context);
			logik.setDienststelle(strdst);

			SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor=settings.edit();
			editor.putString("dienststellen", strdst);
			editor.putString("dienstgruppen", null);

			editor.commit();

			dienststelle=logik.getAktDienststelle();
		}
		//prüfen ob Gruppe ausgewählt
		String dgr=preferences.getString("dienstgruppen", null);
		if(dgr!=null&&dienststelle!=null){
			// The group is stored as a number, optionally prefixed with EIGEN-. The prefix is
			// stripped, so EIGEN-12 becomes 12, and a non-numeric remainder throws
			// NumberFormatException.
			if(dgr.indexOf("EIGEN-")!=-1){
				dgr=dgr.replace("EIGEN-", "");
			}
			dienststelle.setStartTagForEIGEN(Integer.parseInt(dgr));
		}
		if(dienststelle==null){
			Log.e(context.getString(R.string.app_name), "MyPreferences - getDienststelle  Dienststelle=null?!!");
		}
		return dienststelle;
	}
	public static void saveStdDst(Context ctx){
		// standard.xml is deleted and copied again from R.raw.standard on every call, so internal
		// storage holds the bundled version, while dplan_neu.xsd is copied only when missing. If
		// the delete fails, the copy is skipped because it runs only when the file no longer
		// exists.
		File filesdir=ctx.getFilesDir();
		File stdf=new File(filesdir, "standard.xml");
		//Immer Überschreiben!
		if(stdf.exists() == true){
			stdf.delete();
		}
		OutputStreamWriter fout=null;
		InputStream inputStream;
		InputStreamReader reader;
		if(stdf.exists() == false){
			inputStream=ctx.getResources().openRawResource(R.raw.standard);
			reader=new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			try{
				fout=new OutputStreamWriter(ctx.openFileOutput("standard.xml", Context.MODE_PRIVATE), "UTF-8");
				// Copies character by character through a UTF-8 reader and writer; an I/O error is
				// logged and may leave a partial file.
				int i=reader.read();
				while(i!=-1){
					fout.write(i);
					i=reader.read();
				}
				inputStream.close();
				fout.close();
			}catch(IOException e){
				Log.e(ctx.getString(R.string.app_name), "MyPreferences - saveStdDst " + e.getMessage());
			}finally{
				try{
					if(inputStream!=null) inputStream.close();
					if(reader!=null) reader.close();
					if(fout!=null) fout.close();
				}catch(IOException ex){
					Log.e(ctx.getString(R.string.app_name), "MyPreferences - saveStdDst " + ex.getMessage());
				}
			}
		}
		File xsdf=new File(filesdir, "dplan_neu.xsd");
		if(xsdf.exists() == false){
			inputStream=ctx.getResources().openRawResource(R.raw.dplan_neu);
			reader=new InputStreamReader(inputStream, Charset.forName("UTF-8"));
			try{
				fout=new OutputStreamWriter(ctx.openFileOutput("dplan_neu.xsd", Context.MODE_PRIVATE), "UTF-8");
				int i=reader.read();
				while(i!=-1){
					fout.write(i);
					i=reader.read();
				}
				inputStream.close();
				fout.close();
			}catch(IOException e){
				Log.e(ctx.getString(R.string.app_name), "MyPreferences - saveStdDst " + e.getMessage());
			}finally{
				try{
					if(inputStream!=null) inputStream.close();
					if(reader!=null) reader.close();
					if(fout!=null) fout.close();
				}catch(IOException ex){
					Log.e(ctx.getString(R.string.app_name), "MyPreferences - saveStdDst " + ex.getMessage());
				}
			}
		}
	}

	
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater=getMenuInflater();
		// Inflates R.menu.prefmenu; returning true makes the menu show.
		inflater.inflate(R.menu.prefmenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item){
		// The prefclose item finishes the activity and reports the event handled; other items go
		// to the framework.
		if(item.getItemId()==R.id.prefclose){
			finish();
		}else{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
