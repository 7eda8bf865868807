package de.zalrevex.dienstplanapp.logik.storage.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.Log;

import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.JFeiertag;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.dienstplanapp.logik.calendar.Reminders;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;
import de.zalrevex.dienstplanapp.logik.dienstplan.Define_Phase;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDplanLogik;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Every export call rebuilds its output from scratch and deletes any existing file of the same
 * name before writing. Two exports of the same kind therefore cannot coexist in the folder unless
 * their names differ by calendar, unit or year.
 */
public class JExport {
    /**
     * Names of PDF form files. When one is passed as pdffile to exportWegstrecke, it is looked up
     * in the app folder and referenced by bare name in the FDF.
     */
    public static final String POL66_AKT = "pol66_akt.pdf";

    public static final String POL66_ALT = "pol66_alt.pdf";

    public static final String POL66_NEU = "pol66_neu.pdf";

    /**
     * Form field names. exportWegstrecke writes each MyContentValues key as a field's /T name, and
     * a PDF reader matches fields by exact name. A key must therefore equal the form's field name
     * character for character, including spaces, doubled spaces and umlauts.
     */
    public static final String FDF_BeschDst = "Beschäftigungsdienststelle";

    public static final String FDF_Amtsbez = "Amtsbzw Dienstbez";

    public static final String FDF_Name = "Familienname";

    public static final String FDF_Vorname = "Vorname";

    public static final String FDF_Kontonummer = "Kontonummer";

    public static final String FDF_BLZ = "Bankleitzahl";

    public static final String FDF_Bankname = "Geldinstitut";

    public static final String FDF_Datum = "Datum";

    /**
     * A name like this, when given with an array value, is written by exportWegstrecke as a parent
     * field with kids numbered 0, 1, 2. In FDF's dotted naming the form then sees von.0, von.1 and
     * so on.
     */
    public static final String FDF_von1_Array = "von";

    public static final String FDF_nach1_Array = "nach";

    public static final String FDF_von2_Array = "von2";

    public static final String FDF_nach2_Array = "nach2";

    public static final String FDF_Datum_Fahrt1_ARRAY = "Datum_Fahrt";

    public static final String FDF_Datum_Fahrt2_ARRAY = "Datum_Fahrt2";

    public static final String FDF_Begründung1_Array = "Begründung1";

    public static final String FDF_Begründung2_Array = "Begründung2";

    public static final String FDF_Grund5 = "Grund5";

    public static final String FDF_Grund6 = "Grund6";

    public static final String FDF_Grund7 = "Grund7";

    public static final String FDF_Grund8 = "Grund8";

    public static final String FDF_Grund9 = "Grund9";

    public static final String FDF_Grund10 = "Grund10";

    public static final String FDF_Grund11 = "Grund11";

    public static final String FDF_Grund12 = "Grund12";

    public static final String FDF_Grund13 = "Grund13";

    public static final String FDF_Grund1 = "Grund1";

    public static final String FDF_Grund2 = "Grund2";

    public static final String FDF_Grund3 = "Grund3";

    public static final String FDF_Grund4 = "Grund4";

    public static final String FDF_Dienststelle2 = "Dienststelle_2";

    public static final String FDF_Dienststelle = "Dienststelle";

    public static final String FDF_Dienstleistung2 = "Stab 5 bzw Dienstleistung";

    public static final String FDF_Dienstleistung1 = "Stab 5  Dienstleistung";

    public static final String FDF_Kilometer1_ARRAY = "Kilometer";

    public static final String FDF_Kilometer2_ARRAY = "Kilometer1";

    public static final String FDF_Kilometer_uebertrag = "Kilometer_uebertrag";

    public static final String FDF_Personalnummer = "Personalnummer";

    public static final String FDF_Apparat = "Apparat";

    public static final String FDF_Privatanschrift = "Privatanschrift";

    public static final String FDF_Erstattungsbetrag = "Erstattungsbetrag";

    public static final String FDF_Gesamtzahl = "Gesamtzahl";

    public static final String FDF_xxxBeschDst = "xxxBeschDst";

    public static final String FDF_xxxDienststelle = "xxxDienststelle";

    public static final String FDF_xxxDatum = "xxxDatum";

    public static final String FDF_xxxDienstleistung = "xxxDienstleistung";

    public static final String FDF_xxxName = "xxxName";

    public static final String FDF_xxxVorname = "xxxVorname";

    public static final String FDF_name_Vorname_Antsbez = "Name_Vorname_Antsbez";

    public static final String FDF_xxxName_Vorname_Antsbez = "xxxName_Vorname_Antsbez";

    /**
     * Used for string resources, preferences, the calendar and overtime readers, and for starting
     * the mail chooser. It must stay valid for the whole export call.
     */
    private Context mCtx;

    /**
     * Fixed output names for the HTML and FDF exports. safeToStorage picks one by its filetype
     * number: 0 year overview, 1 overtime, 2 FDF, 3 leave list. The mail branches rebuild the same
     * path from these constants, so a rename must keep both sides consistent.
     */
    private static final String TMPFILE = "Dplanfile.html";

    private static final String TMPUEBFILE = "DplanUebfile.html";

    private static final String TMPFDFFILE = "DplanWegstreckendaten.fdf";

    /**
     * Month-name marker in template_1 and template_3, filled through getMonthStr; ERSETZ_JAHR
     * receives the four-digit year in the same templates.
     */
    private static final String ERSETZ_MONAT = "@MONAT@";

    /**
     * Markers in template_2. Each is replaced by one complete month table from getMonatTable, so
     * every month's grid is nested into the year page.
     */
    private static final String ERSETZ_JANUAR = "@JANUAR@";

    private static final String ERSETZ_FEBRUAR = "@FEBRUAR@";

    private static final String ERSETZ_MAERZ = "@MAERZ@";

    private static final String ERSETZ_APRIL = "@APRIL@";

    private static final String ERSETZ_MAI = "@MAI@";

    private static final String ERSETZ_JUNI = "@JUNI@";

    private static final String ERSETZ_JULI = "@JULI@";

    private static final String ERSETZ_DEZEMBER = "@DEZEMBER@";

    private static final String ERSETZ_DAY = "@FIELD_DAY_?@";

    private static final String ERSETZ_DIENSTSTELLE = "@DIENSTSTELLE@";

    private static final String ERSETZ_DIENSTGRAD = "@DIENSTGRAD@";

    private static final String ERSETZ_NAME = "@NAME@";

    /**
     * Receive the concatenated HTML table rows built in exportUrlaub for the vacation runs and for
     * the DA/AZV entries.
     */
    private static final String ERSETZ_ZEILENURLAUB = "@ZEILENURLAUB@";

    private static final String ERSETZ_ZEILENDA = "@ZEILENDA@";

    /**
     * The '?' becomes the grid row 1 to 6; the marker is replaced by the week-of-year number of
     * that row's Monday.
     */
    private static final String ERSETZ_WEEK = "@WEEK_?@";

    private static final String ERSETZ_PHASE = "@FIELD_PHASE_?@";

    private static final String ERSETZ_OKTOBER = "@OKTOBER@";

    private static final String ERSETZ_NOVEMBER = "@NOVEMBER@";

    private static final String ERSETZ_SEPTEMBER = "@SEPTEMBER@";

    private static final String ERSETZ_BGCOLOR_DAY = "@BGCOLOR_DAY_?@";

    private static final String ERSETZ_COLOR_DAY = "@COLOR_DAY_?@";

    private static final String ERSETZ_AUGUST = "@AUGUST@";

    private static final String ERSETZ_JAHR = "@JAHR@";

    /**
     * Checkbox markers in template_4. exportUrlaub sets exactly one of the three to "checked" and
     * blanks the other two, by age band: up to 29, 30 to 39, and 40 or older.
     */
    private static final String ERSETZ_BIS30 = "@CHECKED30a@";

    private static final String ERSETZ_BIS40 = "@CHECKED30b@";

    private static final String ERSETZ_AB40 = "@CHECKED40@";
    private static final String TMPURLAUBSPLANFILE = "DplanUrlaub.html";

    /**
     * Only stores the context; no calendar, preference or file access happens until an export
     * method is called.
     */
    public JExport(Context context) {
        mCtx = context;
    }

    /**
     * Reads a raw resource line by line with the platform default charset, so every line ending
     * becomes '\n' and a '\n' follows each line, the last included. For example, a resource
     * holding a\r\nb yields a\nb\n. Returns null when reading fails; errors while closing are
     * ignored. Each template is read through this method.
     */
    public static String readRawTextFile(Context ctx, int resId) {
        String line;
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            Log.e(ctx.getString(R.string.app_name), "JExport - readRawTextFile " + e.getMessage()); //$NON-NLS-1$
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return text.toString();
    }

    /**
     * Same calendar export, without opening the mail chooser.
     */
    public String exportKalenderToIcs() {
        return exportKalenderToIcs(false);
    }

    /**
     * Writes every event returned for the configured calendar as one VEVENT into "<calendar
     * name>.ics" in the app folder and returns the absolute path. Returns null when the calendar
     * read gives null, storage is not mounted read-write, or writing fails. With mail set and a
     * file written, it also opens a chooser offering the file as text/calendar with subject
     * "Termine".
     */
    public String exportKalenderToIcs(boolean mail) {

        ArrayList<Events> listevents = JCalendar.readEvents(mCtx, MyPreferences.getCalenderID(mCtx), 0L, false);

        if (listevents != null) {

            // iCalendar lines end in CRLF. The header takes the calendar name from preferences and
            // the device's default time-zone ID, matching the floating local times written for
            // each event.
            String filestr = "BEGIN:VCALENDAR\r\n" + //$NON-NLS-1$
                "PRODID:-//Dienstplaner\r\n" + //$NON-NLS-1$
                "VERSION:2.0\r\n" + //$NON-NLS-1$
                "CALSCALE:GREGORIAN\r\n" + //$NON-NLS-1$
                "METHOD:PUBLISH\r\n" + //$NON-NLS-1$
                "X-WR-CALNAME:" + MyPreferences.getCalenderName(mCtx) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                "X-WR-TIMEZONE:" + TimeZone.getDefault().getID() + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                "X-WR-CALDESC:\r\n"; //$NON-NLS-1$

            // MD5 derives a repeatable UID per event. One instance serves all events, since
            // digest() resets it after each hash.
            MessageDigest md5 = null;
            try {
                md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            } catch (NoSuchAlgorithmException e) {
                Log.e(mCtx.getString(R.string.app_name), "JExport - exportKalenderToIcs " + e.getMessage());
            }
            md5.reset();

            // Null descriptions and titles become empty strings, so the concatenations below never
            // print "null". Null locations are treated the same way further down.
            for (int n = 0; n < listevents.size(); n++) {
                if (listevents.get(n).description == null) {
                    listevents.get(n).description = ""; //$NON-NLS-1$
                }
                else {
                    try {
                        listevents.get(n).description = new String(listevents.get(n).description.getBytes(), "UTF-8"); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException e) {
                        // Fallback used only if UTF-8 is reported unsupported: umlauts, ß, '@' and
                        // '€' are spelled out in ASCII, e.g. "ä" to "ae" and "€" to "EURO".
                        Log.e(mCtx.getString(R.string.app_name), "JExport - exportKalenderToIcs " + e.getMessage());
                        listevents.get(n).description = listevents.get(n).description.replace("ä", "ae"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("ö", "oe"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("ü", "ue"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("Ä", "Ae"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("Ö", "Oe"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("Ü", "Ue"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("ß", "ss"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("@", "at"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).description = listevents.get(n).description.replace("€", "EURO"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                if (listevents.get(n).title == null) {
                    listevents.get(n).title = ""; //$NON-NLS-1$
                }
                else {
                    try {
                        listevents.get(n).title = new String(listevents.get(n).title.getBytes(), "UTF-8"); //$NON-NLS-1$
                    } catch (UnsupportedEncodingException e) {
                        // Same ASCII fallback as for the description, applied to the title.
                        Log.e(mCtx.getString(R.string.app_name), "JExport - exportKalenderToIcs " + e.getMessage());
                        listevents.get(n).title = listevents.get(n).title.replace("ä", "ae"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("ö", "oe"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("ü", "ue"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("Ä", "Ae"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("Ö", "Oe"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("Ü", "Ue"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("ß", "ss"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("@", "at"); //$NON-NLS-1$ //$NON-NLS-2$
                        listevents.get(n).title = listevents.get(n).title.replace("€", "EURO"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                if (listevents.get(n).eventLocation == null) {
                    listevents.get(n).eventLocation = ""; //$NON-NLS-1$
                }

                // CREATED and LAST-MODIFIED are both set to exactly one day before the event start
                // rather than to any edit time. Re-exporting an unchanged event therefore repeats
                // them; a start at 08:00 on the 5th gives 08:00 on the 4th. DTSTAMP, by contrast,
                // is the export time.
                long created = listevents.get(n).dtstart - DateUtils.DAY_IN_MILLIS;

                // EVENT
                filestr = filestr + "BEGIN:VEVENT\r\n" + //$NON-NLS-1$
                    "DTSTART:" + getDateStringFromUTC(listevents.get(n).dtstart, true) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "DTEND:" + getDateStringFromUTC(listevents.get(n).dtend, true) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "DTSTAMP:" + getDateStringFromUTC(System.currentTimeMillis(), true) + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$

                // The UID input is start millis, title and event id concatenated. The same event
                // exported again keeps its UID, while a change in any of the three gives a new
                // one. digest() also resets md5 for the next event.
                md5.update((String.valueOf(listevents.get(n).dtstart) + listevents.get(n).title + listevents.get(n)._id).getBytes());
                byte[] result = md5.digest();
                // Each digest byte is appended with Integer.toHexString of its unsigned value,
                // then "@google.com" is added to form the UID.
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < result.length; i++) {
                    hexString.append(Integer.toHexString(0xFF & result[i]));
                }

                // Newlines in the description are escaped as the two characters '\' and 'n',
                // because a raw line break would end the DESCRIPTION line. Title and location are
                // written unchanged.
                filestr = filestr + "UID:" + hexString.toString() + "@google.com\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "CLASS:PRIVATE\r\n" + //$NON-NLS-1$
                    "CREATED:" + getDateStringFromUTC(created, true) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "DESCRIPTION:" + listevents.get(n).description.replace("\n", "\\n") + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "LAST-MODIFIED:" + getDateStringFromUTC(created, true) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "LOCATION:" + listevents.get(n).eventLocation + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "SEQUENCE:0\r\n" + //$NON-NLS-1$
                    "STATUS:CONFIRMED\r\n" + //$NON-NLS-1$
                    "SUMMARY:" + listevents.get(n).title + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "TRANSP:OPAQUE\r\n" + //$NON-NLS-1$
                    "CATEGORIES:http://schemas.google.com/g/2005#event\r\n"; //$NON-NLS-1$

                // Alarms are written only when the event's hasAlarm flag equals 1. There is one
                // VALARM per stored reminder, using its minutes as lead time. If no reminders come
                // back, a single VALARM with zero lead time fires at the start.
                if (listevents.get(n).hasAlarm == 1) {
                    ArrayList<Reminders> listr = JCalendar.readReminders(mCtx, listevents.get(n)._id);
                    if (listr != null && listr.size() > 0) {
                        for (int m = 0; m < listr.size(); m++) {
                            filestr = filestr + "BEGIN:VALARM\r\n" + //$NON-NLS-1$
                                "ACTION:DISPLAY\r\n" + //$NON-NLS-1$
                                "DESCRIPTION:This is an event reminder\r\n"; //$NON-NLS-1$
                            filestr = filestr + "TRIGGER:" + getTriggerStr(listevents.get(n).dtstart, listr.get(m).minutes) + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
                            filestr = filestr + "END:VALARM\r\n"; //$NON-NLS-1$
                        }
                    }
                    else {
                        filestr = filestr + "BEGIN:VALARM\r\n" + //$NON-NLS-1$
                            "ACTION:DISPLAY\r\n" + //$NON-NLS-1$
                            "DESCRIPTION:This is an event reminder\r\n"; //$NON-NLS-1$
                        filestr = filestr + "TRIGGER:" + getTriggerStr(listevents.get(n).dtstart, 0) + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
                        filestr = filestr + "END:VALARM\r\n"; //$NON-NLS-1$
                    }
                }
                filestr = filestr + "END:VEVENT\r\n"; //$NON-NLS-1$
            }
            filestr = filestr + "END:VCALENDAR\r\n"; //$NON-NLS-1$

            // An existing file with this name is deleted first, so the export replaces the
            // previous one for the same calendar name.
            String resFile = MyPreferences.getCalenderName(mCtx) + ".ics"; //$NON-NLS-1$
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                dir.mkdirs();
                File file = new File(dir, resFile);
                if (file.exists()) {
                    file.delete();
                }

                resFile = file.getAbsolutePath();

                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // trim() drops the trailing CRLF after END:VCALENDAR; the text is stored as
                    // UTF-8 bytes.
                    out.write(filestr.trim().getBytes("UTF-8")); //$NON-NLS-1$
                    out.flush();

                } catch (Exception e) {
                    Log.e(mCtx.getString(R.string.app_name), "JExport - exportKalenderToIcs " + e.getMessage());
                    // A failed write sets resFile to null, which both skips the mail step and
                    // becomes the return value.
                    resFile = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(mCtx.getString(R.string.app_name), "JExport - exportKalenderToIcs " + e.getMessage());
                        }
                    }
                }
                if (mail && resFile != null) {
                    Uri uri = Uri.parse("file://" + resFile); //$NON-NLS-1$
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/calendar"); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Termine"); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                    i.putExtra(Intent.EXTRA_STREAM, uri);

                    mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
                }
                return resFile;
            }
            // Storage is not mounted read-write, so nothing was written.
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Builds a negative iCalendar duration for an alarm vorlauf minutes before dtstart. The
     * minutes are subtracted on a calendar in the default zone, and the millisecond difference is
     * split into days, hours, minutes and seconds. For example, vorlauf 90 gives 5,400,000 ms, so
     * 0, 1, 30, 0 and the result "-P0DT1H30M0S". Vorlauf 1440 gives "-P1DT0H0M0S", and 0 gives
     * "-P0DT0H0M0S".
     */
    private String getTriggerStr(long dtstart, int vorlauf) {

        String result = "-P"; //$NON-NLS-1$
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(dtstart);
        cal.add(Calendar.MINUTE, -vorlauf);

        long difference = dtstart - cal.getTimeInMillis();

        // Each unit takes the whole part of the difference and wraps at the next larger unit (24
        // hours, 60 minutes, 60 seconds), so every field stays inside its range.
        int days = (int) (difference / (1000 * 60 * 60 * 24));
        int hours = (int) (difference / (1000 * 60 * 60)) % 24;
        int minutes = (int) (difference / (1000 * 60)) % 60;
        int seconds = (int) (difference / (1000)) % 60;

        result = result + String.valueOf(days) + "DT" + String.valueOf(hours) + "H" + String.valueOf(minutes) + "M" + String.valueOf(seconds) + "S"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        return result;
    }

    /**
     * Formats utc in the default time zone as yyyyMMdd'T'HHmm00, so seconds are always written as
     * 00. 'Z' is appended only when floating is false. Every call here passes true, so all times
     * come out as local floating times. Example: March 5 at 08:07 local gives the year followed by
     * "0305T080700".
     */
    private String getDateStringFromUTC(long utc, boolean floating) {
        String result = ""; //$NON-NLS-1$
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(utc);
        result = result + String.valueOf(cal.get(Calendar.YEAR));
        // Calendar months are zero-based, hence +1. Month, day, hour and minute each get a leading
        // zero below 10, so every field is two digits wide.
        int m = cal.get(Calendar.MONTH) + 1;
        if (m < 10) {
            result = result + "0" + String.valueOf(m); //$NON-NLS-1$
        }
        else {
            result = result + String.valueOf(m);
        }
        int d = cal.get(Calendar.DAY_OF_MONTH);
        if (d < 10) {
            result = result + "0" + String.valueOf(d) + "T"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            result = result + String.valueOf(d) + "T"; //$NON-NLS-1$
        }
        int hh = cal.get(Calendar.HOUR_OF_DAY);
        if (hh < 10) {
            result = result + "0" + String.valueOf(hh); //$NON-NLS-1$
        }
        else {
            result = result + String.valueOf(hh);
        }
        int mm = cal.get(Calendar.MINUTE);
        if (mm < 10) {
            result = result + "0" + String.valueOf(mm) + "00"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            result = result + String.valueOf(mm) + "00"; //$NON-NLS-1$
        }
        if (!floating) {
            result = result + "Z"; //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Maps a zero-based Calendar month (JANUARY = 0 through DECEMBER = 11) to its localized name
     * from the string resources. Any other value returns null.
     */
    private String getMonthStr(int monat) {
        String m = null;
        switch (monat) {
            case Calendar.JANUARY:
                m = mCtx.getString(R.string.cal_jan);
                break;
            case Calendar.FEBRUARY:
                m = mCtx.getString(R.string.cal_feb);
                break;
            case Calendar.MARCH:
                m = mCtx.getString(R.string.cal_mar);
                break;
            case Calendar.APRIL:
                m = mCtx.getString(R.string.cal_apr);
                break;
            case Calendar.MAY:
                m = mCtx.getString(R.string.cal_mai);
                break;
            case Calendar.JUNE:
                m = mCtx.getString(R.string.cal_jun);
                break;
            case Calendar.JULY:
                m = mCtx.getString(R.string.cal_jul);
                break;
            case Calendar.AUGUST:
                m = mCtx.getString(R.string.cal_aug);
                break;
            case Calendar.SEPTEMBER:
                m = mCtx.getString(R.string.cal_sep);
                break;
            case Calendar.OCTOBER:
                m = mCtx.getString(R.string.cal_okt);
                break;
            case Calendar.NOVEMBER:
                m = mCtx.getString(R.string.cal_nov);
                break;
            case Calendar.DECEMBER:
                m = mCtx.getString(R.string.cal_dez);
                break;
        }
        return m;
    }

    /**
     * Builds the monthly overtime report from template_3 for a zero-based month. Each day gets one
     * row, plus extra rows for holidays and alarm duty. The report is saved as the fixed overtime
     * file (safeToStorage type 1) and its path returned, or null if saving fails. With mail set, a
     * chooser is opened for that file with subject "Überstundenübersicht".
     */
    public String exportUeberstunden(int year, int month, boolean mail) {
        JUeberstunden ueb = new JUeberstunden(mCtx);
        // All events of the configured calendar are read once up front. They are scanned only for
        // alarm-duty entries, and only on days without an overtime entry.
        ArrayList<Events> evlist = JCalendar.readEvents(mCtx, MyPreferences.getCalenderID(mCtx), false);
        String strTEMPLATE = JExport.readRawTextFile(mCtx, R.raw.template_3);

        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        // Starting on the 1st makes getActualMaximum report the real month length, e.g. 29 for
        // February in a leap year. cal is then moved day by day through DAY_OF_MONTH.
        cal.set(year, month, 1);

        String mon = getMonthStr(month);
        strTEMPLATE = strTEMPLATE.replace(ERSETZ_MONAT, mon);

        strTEMPLATE = strTEMPLATE.replace(ERSETZ_JAHR, String.valueOf(year));

        JDplanLogik logik = new JDplanLogik(mCtx);
        logik.setDienststelle(MyPreferences.getDienststelle(mCtx));

        int maxdays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        GregorianCalendar calEvents = new GregorianCalendar(TimeZone.getDefault());

        String zeilen = ""; //$NON-NLS-1$
        // Rows alternate, starting with grey #CCCCCC on day 1. dunkel is flipped as soon as a day
        // row opens, so the extra rows for that day test !dunkel to reuse the same colour.
        boolean dunkel = true;
        for (int n = 1; n <= maxdays; n++) {
            String zeile = ""; //$NON-NLS-1$

            if (dunkel) {
                zeile = zeile + "<tr style=\"background-color: #CCCCCC;\">"; //$NON-NLS-1$
                dunkel = false;
            }
            else {
                zeile = zeile + "<tr style=\"background-color: #FFFFFF;\">"; //$NON-NLS-1$
                dunkel = true;
            }

            cal.set(Calendar.DAY_OF_MONTH, n);
            // The switch covers all seven DAY_OF_WEEK values; Saturday and Sunday abbreviations
            // are bold.
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    zeile = zeile + "<td align=\"center\"><b>" + mCtx.getString(R.string.cal_so1) + "</b></td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.MONDAY:
                    zeile = zeile + "<td align=\"center\">" + mCtx.getString(R.string.cal_mo1) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.TUESDAY:
                    zeile = zeile + "<td align=\"center\">" + mCtx.getString(R.string.cal_di1) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.WEDNESDAY:
                    zeile = zeile + "<td align=\"center\">" + mCtx.getString(R.string.cal_mi1) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.THURSDAY:
                    zeile = zeile + "<td align=\"center\">" + mCtx.getString(R.string.cal_do1) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.FRIDAY:
                    zeile = zeile + "<td align=\"center\">" + mCtx.getString(R.string.cal_fr1) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
                case Calendar.SATURDAY:
                    zeile = zeile + "<td align=\"center\"><b>" + mCtx.getString(R.string.cal_sa1) + "</b></td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    break;
            }

            zeile = zeile + "<td align=\"center\">" + new SimpleDateFormat("dd.MM.yyyy").format(cal.getTime()) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // The phase cell is added only when the plan logic returns a phase for the day.
            Define_Phase ph = logik.getPhaseOfDate(n, month, year);
            if (ph != null) {
                zeile = zeile + "<td align=\"center\">" + ph.name + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }

            // Default hours shown for a holiday. uebh is "8.2"; indexOf(".") is 1, so substring(0,
            // 3) keeps "8.2".
            String uebh = String.valueOf(8.2);
            Ueberstunden eintrag = ueb.getDate(n, month, year);
            if (eintrag != null) {
                // Of an entry's two values, a non-zero rot is shown with the payable box ticked;
                // otherwise schwarz is shown unticked. A holiday that falls on a Sunday takes the
                // plain branch, without an extra row.
                if (eintrag.rot != 0) {
                    // ROT
                    if (JFeiertag.isFeiertag(n, month, year) && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        // FEIERTAG, KEIN SONNTAG
                        zeile = zeile + "<td align=\"center\">" + String.valueOf(eintrag.rot) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\" checked=\"checked\"></td></tr>"; //$NON-NLS-1$

                        // For a weekday holiday, the day row is closed and a second row opens in
                        // the same colour. Its fourth cell carries the default holiday hours,
                        // unticked. The "</tr>" appended after all branches closes this second
                        // row.
                        if (!dunkel) {
                            zeile = zeile + "<tr style=\"background-color: #CCCCCC;\">"; //$NON-NLS-1$
                        }
                        else {
                            zeile = zeile + "<tr style=\"background-color: #FFFFFF;\">"; //$NON-NLS-1$
                        }

                        // ZUSATZZEILE FEIERTAG
                        zeile = zeile + "<td></td><td></td><td></td>" + //$NON-NLS-1$
                            "<td align=\"center\">" + uebh.substring(0, uebh.indexOf(".") + 2) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"/></td>"; //$NON-NLS-1$
                    }
                    else {
                        // KEIN FEIERTAG ODER SONNTAG
                        zeile = zeile + "<td align=\"center\">" + String.valueOf(eintrag.rot) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\" checked=\"checked\"></td>"; //$NON-NLS-1$
                    }
                }
                else {
                    // SCHWARZ, ROT == 0
                    if (JFeiertag.isFeiertag(n, month, year) && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        // FEIERTAG, KEIN SONNTAG
                        zeile = zeile + "<td align=\"center\">" + String.valueOf(eintrag.schwarz) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"/></td></tr>"; //$NON-NLS-1$

                        // Same extra holiday row as above, here following an unticked schwarz
                        // value.
                        if (!dunkel) {
                            zeile = zeile + "<tr style=\"background-color: #CCCCCC;\">"; //$NON-NLS-1$
                        }
                        else {
                            zeile = zeile + "<tr style=\"background-color: #FFFFFF;\">"; //$NON-NLS-1$
                        }
                        // ZUSATZZEILE FEIERTAG
                        zeile = zeile + "<td></td><td></td><td></td>" + //$NON-NLS-1$
                            "<td align=\"center\">" + uebh.substring(0, uebh.indexOf(".") + 2) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"/></td>"; //$NON-NLS-1$
                    }
                    else {
                        // KEIN FEIERTAG ODER SONNTAG
                        zeile = zeile + "<td align=\"center\">" + String.valueOf(eintrag.schwarz) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"/></td>"; //$NON-NLS-1$
                    }
                }
            }
            else {
                // KEINE EINTRÄGE
                if (JFeiertag.isFeiertag(n, month, year) && cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {

                    // FEIERTAG, KEIN SONNTAG
                    zeile = zeile + "<td align=\"center\">" + uebh.substring(0, uebh.indexOf(".") + 2) + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" value=\"\"/></td>"; //$NON-NLS-1$
                }
                else {
                    // KEIN FEIERTAG ODER SONNTAG
                    zeile = zeile + "<td align=\"center\">-</td>" + //$NON-NLS-1$
                        "<td></td>"; //$NON-NLS-1$
                }

                // PRÜFEN OB ALARMDIENST
                if (evlist != null && evlist.size() > 0) {
                    // Reached only for days without an overtime entry. Such a day already shows
                    // the default hours on a weekday holiday, otherwise "-". Each event titled
                    // with the ALARMDIENST string that starts on this local day adds its own row
                    // with its length in hours. The length is the duration divided by one hour to
                    // two decimals, HALF_UP: 5 h 20 min gives 5.33, 7 h 30 min gives 7.50.
                    for (int i = 0; i < evlist.size(); i++) {
                        if (evlist.get(i) != null && evlist.get(i).title != null && evlist.get(i).title.equals(mCtx.getString(R.string.ALARMDIENST))) {

                            calEvents.setTimeInMillis(evlist.get(i).dtstart);
                            if (n == calEvents.get(Calendar.DAY_OF_MONTH) && month == calEvents.get(Calendar.MONTH)
                                    && year == calEvents.get(Calendar.YEAR)) {

                                long difference = evlist.get(i).dtend - evlist.get(i).dtstart;
                                BigDecimal duration = new BigDecimal(difference);
                                BigDecimal oneHour = new BigDecimal(DateUtils.HOUR_IN_MILLIS);
                                BigDecimal bhours = duration.divide(oneHour, 2, RoundingMode.HALF_UP);

                                if (evlist.get(i).title.equals(mCtx.getString(R.string.ALARMDIENST))) {
                                    // The current row is closed before each alarm row opens in the
                                    // same colour, so several matching events on one day give
                                    // several rows.
                                    zeile = zeile + "</tr>"; //$NON-NLS-1$
                                    if (!dunkel) {
                                        zeile = zeile + "<tr style=\"background-color: #CCCCCC;\">"; //$NON-NLS-1$
                                    }
                                    else {
                                        zeile = zeile + "<tr style=\"background-color: #FFFFFF;\">"; //$NON-NLS-1$
                                    }
                                    zeile = zeile + "<td></td><td></td>" + //$NON-NLS-1$
                                        "<td>Alarmdienst</td>" + //$NON-NLS-1$
                                        "<td align=\"center\">" + bhours.toString() + "</td>" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                        "<td align=\"center\"><input type=\"checkbox\" name=\"auszahlbar\" disabled=\"disabled\" checked=\"checked\" value=\"\"/></td>"; //$NON-NLS-1$
                                }
                            }
                        }
                    }
                }

            }
            // Closes whichever row is still open: the day row, the holiday row or the last alarm
            // row.
            zeile = zeile + "</tr>"; //$NON-NLS-1$

            zeilen = zeilen + zeile;
        }

        // All day rows replace the single @ZEILEN@ marker in template_3.
        strTEMPLATE = strTEMPLATE.replace("@ZEILEN@", zeilen); //$NON-NLS-1$

        if (mail) {
            // The file is saved first, and the chooser path is then rebuilt from TMPUEBFILE in the
            // same folder, so it names what safeToStorage just wrote. URLEncoder leaves this plain
            // ASCII name unchanged.
            String filename = safeToStorage(strTEMPLATE, 1);
            if (filename != null) {

                try {
                    String fileName = URLEncoder.encode(TMPUEBFILE, "UTF-8"); //$NON-NLS-1$
                    File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                    dir.mkdirs();

                    String PATH = dir.getAbsolutePath() + "/" + fileName.trim().toString(); //$NON-NLS-1$

                    Uri uri = Uri.parse("file://" + PATH); //$NON-NLS-1$
                    Intent i = new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/html"); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Überstundenübersicht"); //$NON-NLS-1$
                    i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                    i.putExtra(Intent.EXTRA_STREAM, uri);

                    mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
                } catch (UnsupportedEncodingException e) {
                    Log.e(mCtx.getString(R.string.app_name), "JExport - exportUeberstunden " + e.getMessage());
                }
                // The saved path is returned even when building the mail intent threw.
                return filename;
            }
            else {
                return null;
            }
        }
        else {
            String filename = safeToStorage(strTEMPLATE, 1);
            if (filename != null) {
                return filename;
            }
            else {
                return null;
            }
        }
    }

    /**
     * Exports only the current unit's plan for the year, without zipping.
     */
    public String[] exportYearICS(int year, boolean mail) {
        return exportYearICS(year, mail, false, false);
    }

    /**
     * Writes one unit's yearly plan as "Dienstplan_<unit>_<year>.ics" and returns its absolute
     * path. Returns null when the plan cannot be computed, storage is not writable, or writing
     * fails. Each entry of logik.getJahr(year) becomes one VEVENT on the day with the same
     * zero-based day-of-year index. The event is titled with the phase name and timed from the
     * phase's begin and ende values.
     */
    private String helperIcs(int year, String dst) {

        JDplanLogik logik = new JDplanLogik(mCtx);
        logik.setDienststelle(dst);

        ArrayList<Define_Phase> listeJahr;
        MessageDigest md5 = null;
        try {
            listeJahr = logik.getJahr(year);

            try {
                md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            } catch (NoSuchAlgorithmException e) {
                Log.e(mCtx.getString(R.string.app_name), "JExport - helperIcs " + e.getMessage());
            }
            md5.reset();

        } catch (Exception e) {
            Log.e(mCtx.getString(R.string.app_name), "JExport - helperIcs " + e.getMessage());
            listeJahr = null;
        }

        if (listeJahr != null) {
            StringBuilder filestr = new StringBuilder();

            // For the calendar name, spaces and slashes in the unit become '_' and parentheses
            // become '-'. For example, "A (B)/C" turns into "A_-B-_C".
            String dststr = dst;
            dststr = dststr.replace(" ", "_"); //$NON-NLS-1$ //$NON-NLS-2$
            dststr = dststr.replace("(", "-"); //$NON-NLS-1$ //$NON-NLS-2$
            dststr = dststr.replace(")", "-"); //$NON-NLS-1$ //$NON-NLS-2$
            dststr = dststr.replace("/", "_"); //$NON-NLS-1$ //$NON-NLS-2$

            filestr.append ("BEGIN:VCALENDAR\r\n" + //$NON-NLS-1$
                "PRODID:-//Dienstplaner\r\n" + //$NON-NLS-1$
                "VERSION:2.0\r\n" + //$NON-NLS-1$
                "CALSCALE:GREGORIAN\r\n" + //$NON-NLS-1$
                "METHOD:PUBLISH\r\n" + //$NON-NLS-1$
                "X-WR-CALNAME:Dienstplan_" + dststr + "_" + String.valueOf(year) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                "X-WR-TIMEZONE:" + TimeZone.getDefault().getID() + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                "X-WR-CALDESC:\r\n"); //$NON-NLS-1$

            GregorianCalendar calbegin = new GregorianCalendar(TimeZone.getDefault());
            GregorianCalendar calend = new GregorianCalendar(TimeZone.getDefault());
            // The year is set before the day of year, so day n+1 is counted in the requested year
            // with its leap day. The other fields start from the current date and are overwritten
            // per entry.
            calbegin.set(Calendar.YEAR, year);
            calend.set(Calendar.YEAR, year);

            String phasenname;
            String hhbegin;
            String mmbegin;
            String hhend;
            String mmend;

            String begintime;
            String endtime;

            for (int n = 0; n < listeJahr.size(); n++) {

                // List index n is day-of-year n+1, the same zero-based indexing getMonatTable
                // uses. Setting DAY_OF_YEAR again on every pass also discards the next-day shift
                // calend may have received for the previous entry.
                calbegin.set(Calendar.DAY_OF_YEAR, n + 1);
                calend.set(Calendar.DAY_OF_YEAR, n + 1);

                long start = 0;
                long end;

                phasenname = listeJahr.get(n).name;

                // begin and ende are read as clock times written HHMM without a leading zero.
                // Three digits split as H+MM (730 is 07:30), four as HH+MM (1545 is 15:45), and
                // any other length, such as 0, means 00:00.
                begintime = String.valueOf(listeJahr.get(n).begin);
                endtime = String.valueOf(listeJahr.get(n).ende);

                if (begintime.length() == 3) {
                    calbegin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(begintime.substring(0, 1)));
                    calbegin.set(Calendar.MINUTE, Integer.parseInt(begintime.substring(1)));
                }
                else if (begintime.length() == 4) {
                    calbegin.set(Calendar.HOUR_OF_DAY, Integer.parseInt(begintime.substring(0, 2)));
                    calbegin.set(Calendar.MINUTE, Integer.parseInt(begintime.substring(2)));
                }
                else {
                    calbegin.set(Calendar.HOUR_OF_DAY, 0);
                    calbegin.set(Calendar.MINUTE, 0);
                }

                if (endtime.length() == 3) {
                    calend.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endtime.substring(0, 1)));
                    calend.set(Calendar.MINUTE, Integer.parseInt(endtime.substring(1)));
                }
                else if (endtime.length() == 4) {
                    calend.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endtime.substring(0, 2)));
                    calend.set(Calendar.MINUTE, Integer.parseInt(endtime.substring(2)));
                }
                else {
                    calend.set(Calendar.HOUR_OF_DAY, 0);
                    calend.set(Calendar.MINUTE, 0);
                }

                // An end not after the begin is taken to be on the next day. Begin 2200 with end
                // 600 gives 22:00 to 06:00 the following day; begin and end both 0 give a full day
                // from midnight to midnight.
                if (Integer.parseInt(begintime) >= Integer.parseInt(endtime)) {
                    calend.add(Calendar.DAY_OF_YEAR, 1);
                }

                // Seconds and milliseconds are zeroed, so start, end and the UID hash depend only
                // on day and clock time and repeat on every export of the same plan.
                calbegin.set(Calendar.SECOND, 0);
                calbegin.set(Calendar.MILLISECOND, 0);
                calend.set(Calendar.SECOND, 0);
                calend.set(Calendar.MILLISECOND, 0);

                start = calbegin.getTimeInMillis();

                filestr.append ("BEGIN:VEVENT\r\nDTSTART:" + getDateStringFromUTC(start, true) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                end = calend.getTimeInMillis();
                filestr.append ("DTEND:" + getDateStringFromUTC(end, true) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

                // DTSTAMP and CREATED use the shift start rather than the export time, while
                // LAST-MODIFIED below uses the current time.
                filestr.append ("DTSTAMP:" + getDateStringFromUTC(start, true) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

                // The UID input is start and end millis concatenated. Each day has a different
                // start, so UIDs differ within one file, and re-exporting the same plan reproduces
                // them.
                md5.update((String.valueOf(start) + String.valueOf(end)).getBytes());
                byte[] result = md5.digest();
                StringBuffer hexString = new StringBuffer();
                for (int i = 0; i < result.length; i++) {
                    hexString.append(Integer.toHexString(0xFF & result[i]));
                }

                filestr.append ("UID:" + hexString.toString() + "@google.com\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "CLASS:PRIVATE\r\n" + //$NON-NLS-1$
                    "CREATED:" + getDateStringFromUTC(start, true) + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

                // Hours are written unpadded and minutes with two digits, e.g. "Dienstzeit (7:30 -
                // 16:00 Uhr)".
                hhbegin = String.valueOf(calbegin.get(Calendar.HOUR_OF_DAY));
                mmbegin = String.format("%02d", calbegin.get(Calendar.MINUTE));

                hhend = String.valueOf(calend.get(Calendar.HOUR_OF_DAY));
                mmend = String.format("%02d", calend.get(Calendar.MINUTE));

                filestr.append ("DESCRIPTION:Dienstzeit (" + hhbegin + ":" + mmbegin + " - " + hhend + ":" + mmend + " Uhr)\r\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                filestr.append ("LAST-MODIFIED:" + getDateStringFromUTC(System.currentTimeMillis(), true) + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "LOCATION:" + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "SEQUENCE:0\r\n" + //$NON-NLS-1$
                    "STATUS:CONFIRMED\r\n" + //$NON-NLS-1$
                    "SUMMARY:" + phasenname + "\r\n" + //$NON-NLS-1$ //$NON-NLS-2$
                    "TRANSP:OPAQUE\r\n" + //$NON-NLS-1$
                    "CATEGORIES:http://schemas.google.com/g/2005#event\r\n" + //$NON-NLS-1$
                    "END:VEVENT\r\n"); //$NON-NLS-1$
            }
            filestr.append("END:VCALENDAR\r\n"); //$NON-NLS-1$

            // The file name removes spaces and turns '/' into '_', so unit "A B/C" gives
            // "Dienstplan_AB_C_<year>.ics". This differs from the calendar-name form built above.
            String resFile = "Dienstplan_" + dst.replaceAll(" ", "").replaceAll("/", "_") + "_" + String.valueOf(year) + ".ics"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
                File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                dir.mkdirs();
                File file = new File(dir, resFile);
                if (file.exists()) {
                    file.delete();
                }

                resFile = file.getAbsolutePath();

                OutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    out.write(filestr.toString().trim().getBytes("UTF-8")); //$NON-NLS-1$
                    out.flush();

                } catch (Exception e) {
                    Log.e(mCtx.getString(R.string.app_name), "JExport - helperIcs " + e.getMessage());
                    resFile = null;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.e(mCtx.getString(R.string.app_name), "JExport - helperIcs " + e.getMessage());
                        }
                    }
                }
                return resFile;
            }
            return null;
        }
        return null;
    }

    /**
     * With all set, one .ics file is written per unit from MyPreferences.getDplanEinheiten, and
     * units whose export fails are skipped. Otherwise only the current unit is exported, returning
     * null if that fails. With zip set, the files are packed by JZip.zip into
     * "Dienstplan_<year>.zip" and only that path is returned. mail then sends the zip, or all
     * files. Null also comes back when the unit list is null or storage is not mounted read-write
     * at the end.
     */
    public String[] exportYearICS(int year, boolean mail, boolean all, boolean zip) {
        String[] files;
        if (all) {
            String[] list = MyPreferences.getDplanEinheiten(mCtx, true);
            if (list != null) {
                ArrayList<String> filenames = new ArrayList<String>();
                for (int m = 0; m < list.length; m++) {
                    String file = helperIcs(year, list[m]);
                    if (file != null) {
                        filenames.add(file);
                    }
                }
                // An empty array results when no unit could be exported, and it is passed on
                // unchanged to the zip or mail step.
                files = filenames.toArray(new String[filenames.size()]);

            }
            else {
                return null;
            }
        }
        else {
            // The single-unit case uses the unit name of the current Dienststelle from
            // preferences.
            files = new String[]{helperIcs(year, MyPreferences.getDienststelle(mCtx).getDienststellenName())};
            if (files[0] == null) {
                return null;
            }
        }

        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) {
            if (zip) {
                // The zip name depends only on the year, so an earlier zip for that year is
                // deleted and replaced.
                String zipFile = "Dienstplan_" + String.valueOf(year) + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$
                File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                dir.mkdirs();
                File zfile = new File(dir, zipFile);
                if (zfile.exists()) {
                    zfile.delete();
                }
                zipFile = zfile.getAbsolutePath();

                JZip.zip(files, zipFile);

                if (mail) {
                    sendFiles(true, new String[]{zipFile});
                }
                // From here on, the returned array holds only the zip path.
                files = new String[]{zipFile};
            }
            else {
                if (mail) {
                    sendFiles(false, files);
                }
            }
        }
        else {
            files = null;
        }
        return files;
    }

    private boolean sendFiles(boolean zip, String[] filenames) {
        if (filenames != null) {
            if (!zip) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                i.setType("*/*"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dienstplanübersicht"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                ArrayList<Uri> uris = new ArrayList<Uri>();
                Uri u;
                for (int n = 0; n < filenames.length; n++) {
                    u = Uri.parse("file://" + filenames[n]); //$NON-NLS-1$
                    uris.add(u);
                }
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
            }
            else {
                Uri uri = Uri.parse("file://" + filenames[0]); //$NON-NLS-1$
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("*/*"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dienstplanübersicht"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                i.putExtra(Intent.EXTRA_STREAM, uri);

                mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
            }
            return true;
        }
        return false;
    }

    /**
     * EXPORTIERE HTML MIT DEN INFOS ZU URLAUB, DA UND AZV
     **/
    public String exportUrlaub(boolean mail, boolean onlyalldayDA, String name, String dienstgrad, long gebi) {
        // Builds the leave report from template_4. Vacation events are merged into runs of
        // consecutive days with shift and day counts, DA and AZV events are listed one per row,
        // and an age-band checkbox is set from the birth date gebi. The report is saved as the
        // fixed leave file (safeToStorage type 3) and its path returned. Null comes back when the
        // calendar read gives null or saving fails; mail also opens a chooser.
        ArrayList<Events> events = JCalendar.readEvents(mCtx, MyPreferences.getCalenderID(mCtx), true);
        if (events != null) {
            ArrayList<Events> eventUrlaub = new ArrayList<Events>();
            ArrayList<Events> eventDA = new ArrayList<Events>();

            // Events are split by exact title match against the URLAUB, DA and AZV strings. DA and
            // AZV share one list, and every other event is dropped.
            for (int n = 0; n < events.size(); n++) {
                if (events.get(n).title.equals(mCtx.getString(R.string.URLAUB))) {
                    eventUrlaub.add(events.get(n));
                }
                else {
                    if (events.get(n).title.equals(mCtx.getString(R.string.DA))) {
                        eventDA.add(events.get(n));
                    }
                    else {
                        if (events.get(n).title.equals(mCtx.getString(R.string.AZV))) {
                            eventDA.add(events.get(n));
                        }
                    }
                }
            }
            events.clear();

            // Both lists are sorted by the natural ordering of Events. The run detection below
            // expects vacation days to arrive in date order.
            Collections.sort(eventUrlaub);
            Collections.sort(eventDA);

            JDplanLogik logik = new JDplanLogik(mCtx, MyPreferences.getDienststelle(mCtx));

            String strTEMPLATE = JExport.readRawTextFile(mCtx, R.raw.template_4);

            ArrayList<String> linesUrlaub;
            ArrayList<String> linesDA;
            String line;

            int anzschichten = 0;
            int anztage = 0;

            // von is the first day of the current run, vortag the previous vacation event, and bis
            // the last day once a run is closed; 0 means not set yet.
            long von = 0;
            long bis = 0;
            long vortag = 0;

            long time;
            GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
            linesUrlaub = new ArrayList<String>();

            for (int n = 0; n < eventUrlaub.size(); n++) {
                time = eventUrlaub.get(n).dtstart;
                cal.setTimeInMillis(time);
                if (von == 0) {
                    von = time;
                }
                if (vortag == 0) {
                    vortag = time;
                }
                else {
                    // Both times are cut to local midnight, and the previous day is moved forward
                    // one day. If that does not equal the current day, the run ended at vortag and
                    // its row is emitted before the current event starts a new run. Events on the
                    // 3rd, 4th, 5th and 8th give a row from the 3rd to the 5th with three days,
                    // and the 8th starts the next run. Two events on the same day also split the
                    // run.
                    GregorianCalendar calvortag = new GregorianCalendar(TimeZone.getDefault());
                    GregorianCalendar calakt = new GregorianCalendar(TimeZone.getDefault());
                    calvortag.setTimeInMillis(vortag);
                    calakt.setTimeInMillis(time);

                    calakt.set(Calendar.HOUR_OF_DAY, 0);
                    calakt.set(Calendar.MINUTE, 0);
                    calakt.set(Calendar.SECOND, 0);
                    calakt.set(Calendar.MILLISECOND, 0);

                    calvortag.set(Calendar.HOUR_OF_DAY, 0);
                    calvortag.set(Calendar.MINUTE, 0);
                    calvortag.set(Calendar.SECOND, 0);
                    calvortag.set(Calendar.MILLISECOND, 0);
                    calvortag.add(Calendar.DAY_OF_MONTH, 1);

                    if (calvortag.getTimeInMillis() != calakt.getTimeInMillis()) {
                        bis = vortag;

                        line = "<tr><td align=\"center\">"; //$NON-NLS-1$

                        GregorianCalendar caltmp = new GregorianCalendar(TimeZone.getDefault());
                        caltmp.setTimeInMillis(von);
                        line = line + new SimpleDateFormat("dd.MM.yyyy").format(caltmp.getTime()) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$
                        caltmp.setTimeInMillis(bis);
                        line = line + "<td align=\"center\">" + new SimpleDateFormat("dd.MM.yyyy").format(caltmp.getTime()) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        line = line + "<td align=\"center\">" + String.valueOf(anzschichten) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$
                        line = line + "<td align=\"center\">" + String.valueOf(anztage) + "</td></tr>"; //$NON-NLS-1$ //$NON-NLS-2$

                        linesUrlaub.add(line);

                        vortag = time;
                        von = time;
                        bis = 0;
                        anzschichten = 0;
                        anztage = 0;
                    }
                }

                // Every vacation day adds to the day count. It also counts as a shift when that
                // day's phase has a non-zero begin, so days whose phase begins at 0 raise only the
                // day count.
                Define_Phase ph = logik.getPhaseOfDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
                if (ph.begin != 0) {
                    anzschichten++;
                    anztage++;
                }
                else {
                    anztage++;
                }

                // The last event closes the open run with bis set to its day. A single vacation
                // event therefore gives one row from that day to itself.
                if (n + 1 == eventUrlaub.size()) {
                    if (bis == 0) {
                        bis = time;
                    }

                    // SHOW CURRENT LINE
                    line = "<tr><td align=\"center\">"; //$NON-NLS-1$
                    GregorianCalendar caltmp = new GregorianCalendar(TimeZone.getDefault());
                    caltmp.setTimeInMillis(von);
                    line = line + new SimpleDateFormat("dd.MM.yyyy").format(caltmp.getTime()) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$
                    caltmp.setTimeInMillis(bis);
                    line = line + "<td align=\"center\">" + new SimpleDateFormat("dd.MM.yyyy").format(caltmp.getTime()) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    line = line + "<td align=\"center\">" + String.valueOf(anzschichten) + "</td>"; //$NON-NLS-1$ //$NON-NLS-2$
                    line = line + "<td align=\"center\">" + String.valueOf(anztage) + "</td></tr>"; //$NON-NLS-1$ //$NON-NLS-2$

                    linesUrlaub.add(line);
                }
                else {
                    vortag = time;
                }
            }

            linesDA = new ArrayList<String>();

            // With onlyalldayDA set, timed events (allDay 0) are skipped entirely.
            for (int n = 0; n < eventDA.size(); n++) {
                if (onlyalldayDA && eventDA.get(n).allDay == 0) {
                    continue;
                }

                GregorianCalendar calDA = new GregorianCalendar(TimeZone.getDefault());
                calDA.setTimeInMillis(eventDA.get(n).dtstart);

                Define_Phase ph = logik.getPhaseOfDate(calDA.get(Calendar.DAY_OF_MONTH), calDA.get(Calendar.MONTH), calDA.get(Calendar.YEAR));
                // A day whose phase has begin 0 labels the entry "Ausreise:" instead of "AZV:" or
                // "DA:". The phase is taken at the event's local start date.
                boolean ausreise = false;
                if (ph.begin == 0) {
                    ausreise = true;
                }

                if (!onlyalldayDA) {
                    // Timed entries show start and end as date and time, each followed by the
                    // message_clock string; all-day entries show only the start date. The
                    // description goes into the second cell as it is.
                    if (eventDA.get(n).allDay == 0) {
                        line = "<tr><td>"; //$NON-NLS-1$
                        if (ausreise) {
                            line = line + "Ausreise:<br/>"; //$NON-NLS-1$
                        }
                        else if (eventDA.get(n).title.equals(mCtx.getString(R.string.AZV))) {
                            line = line + "AZV:<br/>"; //$NON-NLS-1$
                        }
                        else {
                            line = line + "DA:<br/>"; //$NON-NLS-1$
                        }
                        line = line + new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(new Date(eventDA.get(n).dtstart)) + " " + mCtx.getString(R.string.message_clock) + " - "
                            + new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(new Date(eventDA.get(n).dtend)) + " "
                            + mCtx.getString(R.string.message_clock) + "</td><td>"; //$NON-NLS-1$ //$NON-NLS-2$
                        line = line + eventDA.get(n).description;
                        line = line + "</td></tr>"; //$NON-NLS-1$
                        linesDA.add(line);
                    }
                    else {
                        line = "<tr><td>"; //$NON-NLS-1$
                        if (ausreise) {
                            line = line + "Ausreise:<br/>"; //$NON-NLS-1$
                        }
                        else if (eventDA.get(n).title.equals(mCtx.getString(R.string.AZV))) {
                            line = line + "AZV:<br/>"; //$NON-NLS-1$
                        }
                        else {
                            line = line + "DA:<br/>"; //$NON-NLS-1$
                        }
                        line = line + new SimpleDateFormat("dd.MM.yyyy").format(new Date(eventDA.get(n).dtstart)) + "</td><td>"; //$NON-NLS-1$ //$NON-NLS-2$
                        line = line + eventDA.get(n).description;
                        line = line + "</td></tr>"; //$NON-NLS-1$
                        linesDA.add(line);
                    }
                }
                else {
                    line = "<tr><td>"; //$NON-NLS-1$
                    if (ausreise) {
                        line = line + "Ausreise:<br/>"; //$NON-NLS-1$
                    }
                    else if (eventDA.get(n).title.equals(mCtx.getString(R.string.AZV))) {
                        line = line + "AZV:<br/>"; //$NON-NLS-1$
                    }
                    else {
                        line = line + "DA:<br/>"; //$NON-NLS-1$
                    }
                    line = line + new SimpleDateFormat("dd.MM.yyyy").format(new Date(eventDA.get(n).dtstart)) + "</td><td>"; //$NON-NLS-1$ //$NON-NLS-2$
                    line = line + eventDA.get(n).description;
                    line = line + "</td></tr>"; //$NON-NLS-1$
                    linesDA.add(line);
                }
            }

            // Rows are joined in list order; with no rows, the marker is replaced by an empty
            // string.
            String zeilenUrlaub = ""; //$NON-NLS-1$
            for (int n = 0; n < linesUrlaub.size(); n++) {
                zeilenUrlaub = zeilenUrlaub + linesUrlaub.get(n);
            }

            String zeilenDA = ""; //$NON-NLS-1$
            for (int n = 0; n < linesDA.size(); n++) {
                zeilenDA = zeilenDA + linesDA.get(n);
            }

            // Age in whole years on today's date: the year difference, minus one when today's
            // month and day lie before those of the birth date. Someone born on the 10th of a
            // month is one year younger on the 9th of that month than on the 10th.
            GregorianCalendar calakt = new GregorianCalendar(TimeZone.getDefault());

            int y = calakt.get(Calendar.YEAR);
            int m = calakt.get(Calendar.MONTH);
            int d = calakt.get(Calendar.DAY_OF_MONTH);

            calakt.setTimeInMillis(gebi);

            int age = y - calakt.get(Calendar.YEAR);
            if (m < calakt.get(Calendar.MONTH) || (m == calakt.get(Calendar.MONTH) && d < calakt.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }

            // Exactly one marker becomes "checked". A birth date in the future gives a negative
            // age, which lands in the up-to-29 band.
            if (age <= 29) {
                strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS30, "checked"); //$NON-NLS-1$
                strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS40, ""); //$NON-NLS-1$
                strTEMPLATE = strTEMPLATE.replace(ERSETZ_AB40, ""); //$NON-NLS-1$
            }
            else {
                if (age >= 30 && age <= 39) {
                    strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS30, ""); //$NON-NLS-1$
                    strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS40, "checked"); //$NON-NLS-1$
                    strTEMPLATE = strTEMPLATE.replace(ERSETZ_AB40, ""); //$NON-NLS-1$
                }
                else {
                    if (age >= 40) {
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS30, ""); //$NON-NLS-1$
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_BIS40, ""); //$NON-NLS-1$
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_AB40, "checked"); //$NON-NLS-1$
                    }
                }
            }

            // String.replace fills every occurrence of each marker with the unit name, the given
            // name and rank, and the two row blocks.
            strTEMPLATE = strTEMPLATE.replace(ERSETZ_DIENSTSTELLE, MyPreferences.getDienststelle(mCtx).getDienststellenName());
            strTEMPLATE = strTEMPLATE.replace(ERSETZ_NAME, name);
            strTEMPLATE = strTEMPLATE.replace(ERSETZ_DIENSTGRAD, dienstgrad);

            strTEMPLATE = strTEMPLATE.replace(ERSETZ_ZEILENURLAUB, zeilenUrlaub);

            strTEMPLATE = strTEMPLATE.replace(ERSETZ_ZEILENDA, zeilenDA);

            if (mail) {
                // Unlike the other mail branches, the folder is not created here; safeToStorage
                // has already created it.
                String filename = safeToStorage(strTEMPLATE, 3);
                if (filename != null) {

                    try {
                        String fileName = URLEncoder.encode(TMPURLAUBSPLANFILE, "UTF-8"); //$NON-NLS-1$
                        File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                        String PATH = dir.getAbsolutePath() + "/" + fileName.trim().toString(); //$NON-NLS-1$

                        Uri uri = Uri.parse("file://" + PATH); //$NON-NLS-1$
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/html"); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Urlaubsplan"); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(mCtx.getString(R.string.app_name), "JExport - exportUrlaub " + e.getMessage());
                    }
                    return filename;
                }
                else {
                    return null;
                }
            }
            else {
                String filename = safeToStorage(strTEMPLATE, 3);
                if (filename != null) {
                    return filename;
                }
                else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Builds the yearly duty overview from template_2 for the current unit. Each of the twelve
     * month markers is replaced by a month grid from getMonatTable, with DISPO calendar events
     * highlighted. The page is saved as the fixed year file (safeToStorage type 0) and the path
     * returned, or null when the year plan throws or saving fails. mail also opens a chooser with
     * subject "Dienstplanübersicht".
     */
    public String exportYear(int year, boolean mail) {

        JDplanLogik logik = new JDplanLogik(mCtx);
        logik.setDienststelle(MyPreferences.getDienststelle(mCtx));

        // Events are read once and passed to every month. A null result is allowed and only turns
        // off the DISPO highlighting.
        ArrayList<Events> events = JCalendar.readEvents(mCtx, MyPreferences.getCalenderID(mCtx), false);

        ArrayList<Define_Phase> listeJahr;
        try {
            listeJahr = logik.getJahr(year);
        } catch (Exception e) {
            Log.e(mCtx.getString(R.string.app_name), "JExport - exportYear " + e.getMessage());
            listeJahr = null;
        }
        if (listeJahr != null) {
            String strTEMPLATE = JExport.readRawTextFile(mCtx, R.raw.template_2);

            String monattable;
            // n runs from 0 to 11, matching the zero-based Calendar month constants in the switch.
            for (int n = 0; n < 12; n++) {
                monattable = getMonatTable(n, year, listeJahr, events);
                switch (n) {
                    case Calendar.JANUARY:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_JANUAR, monattable);
                        break;
                    case Calendar.FEBRUARY:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_FEBRUAR, monattable);
                        break;
                    case Calendar.MARCH:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_MAERZ, monattable);
                        break;
                    case Calendar.APRIL:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_APRIL, monattable);
                        break;
                    case Calendar.MAY:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_MAI, monattable);
                        break;
                    case Calendar.JUNE:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_JUNI, monattable);
                        break;
                    case Calendar.JULY:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_JULI, monattable);
                        break;
                    case Calendar.AUGUST:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_AUGUST, monattable);
                        break;
                    case Calendar.SEPTEMBER:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_SEPTEMBER, monattable);
                        break;
                    case Calendar.OCTOBER:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_OKTOBER, monattable);
                        break;
                    case Calendar.NOVEMBER:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_NOVEMBER, monattable);
                        break;
                    case Calendar.DECEMBER:
                        strTEMPLATE = strTEMPLATE.replace(ERSETZ_DEZEMBER, monattable);
                        break;
                }
            }

            if (mail) {
                String filename = safeToStorage(strTEMPLATE, 0);
                if (filename != null) {

                    try {
                        String fileName = URLEncoder.encode(TMPFILE, "UTF-8"); //$NON-NLS-1$
                        File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                        dir.mkdirs();

                        String PATH = dir.getAbsolutePath() + "/" + fileName.trim().toString(); //$NON-NLS-1$

                        Uri uri = Uri.parse("file://" + PATH); //$NON-NLS-1$
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("text/html"); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dienstplanübersicht"); //$NON-NLS-1$
                        i.putExtra(android.content.Intent.EXTRA_TEXT, ""); //$NON-NLS-1$
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(mCtx.getString(R.string.app_name), "JExport - exportYear " + e.getMessage()); //$NON-NLS-1$
                    }
                    return filename;
                }
                else {
                    return null;
                }
            }
            else {
                String filename = safeToStorage(strTEMPLATE, 0);
                if (filename != null) {
                    return filename;
                }
                else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Writes the trimmed data into the app folder under the fixed name for filetype: 0 year
     * overview, 1 overtime, 2 FDF, 3 leave list. An existing file is deleted first. Bytes are
     * encoded as ISO-8859-15, unlike the UTF-8 .ics exports, so characters outside that charset
     * become the encoder's replacement byte. Returns the absolute path, or null when opening or
     * writing fails.
     */
    private String safeToStorage(String data, int filetype) {
        File file = null;
        if (isExternalStorageAvailable()) {
            if (isExternalStorageReadOnly()) {
            }
        }

        // The folder is created here, so callers can rebuild the same path afterwards without
        // calling mkdirs.
        File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
        dir.mkdirs();

        switch (filetype) {
            case 0:
                file = new File(dir, TMPFILE);
                break;
            case 1:
                file = new File(dir, TMPUEBFILE);
                break;
            case 2:
                file = new File(dir, TMPFDFFILE);
                break;
            case 3:
                file = new File(dir, TMPURLAUBSPLANFILE);
                break;
        }
        if (file.exists()) {
            file.delete();
        }

        String resFile = file.getAbsolutePath();

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data.trim().getBytes("ISO-8859-15")); //$NON-NLS-1$
            out.flush();

        } catch (Exception e) {
            Log.e(mCtx.getString(R.string.app_name), "JExport - safeToStorage " + e.getMessage());
            resFile = null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(mCtx.getString(R.string.app_name), "JExport - safeToStorage " + e.getMessage());
                }
            }
        }
        return resFile;
    }

    /* Checks if external storage is mounted read-only */
    public static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is mounted for read and write */
    public static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the 1-based day of the year on which a zero-based month starts, taken from a table
     * for 365-day years. In a leap year, every month after February starts one day later. March
     * gives 60, or 61 in a leap year; December gives 335 or 336. An unknown month gives 0.
     */
    private int getFirstDayInYearOfMonth(int monat, boolean schaltjahr) {
        int result = 0;
        switch (monat) {
            case Calendar.JANUARY:
                result = 1;
                break;
            case Calendar.FEBRUARY:
                result = 32;
                break;
            case Calendar.MARCH:
                result = 60;
                break;
            case Calendar.APRIL:
                result = 91;
                break;
            case Calendar.MAY:
                result = 121;
                break;
            case Calendar.JUNE:
                result = 152;
                break;
            case Calendar.JULY:
                result = 182;
                break;
            case Calendar.AUGUST:
                result = 213;
                break;
            case Calendar.SEPTEMBER:
                result = 244;
                break;
            case Calendar.OCTOBER:
                result = 274;
                break;
            case Calendar.NOVEMBER:
                result = 305;
                break;
            case Calendar.DECEMBER:
                result = 335;
                break;
        }
        if (schaltjahr && monat != Calendar.JANUARY && monat != Calendar.FEBRUARY) {
            result++;
        }
        return result;
    }

    /**
     * Fills a fresh copy of template_1 with a six-week grid for one month: six week numbers and 42
     * day cells, starting on the Monday on or before the 1st. Days of the month show their phase
     * from listeJahr, or "D" on blue #44A5FF when a DISPO event starts that day. Cells of
     * neighbouring months stay blank, white on dark grey. listeJahr must hold the year's days in
     * order, index 0 being 1 January.
     */
    private String getMonatTable(int monat, int year, ArrayList<Define_Phase> listeJahr, ArrayList<Events> events) {
        GregorianCalendar calDate = new GregorianCalendar(TimeZone.getDefault());
        calDate.set(Calendar.DAY_OF_MONTH, 1);
        calDate.set(Calendar.MONTH, monat);
        calDate.set(Calendar.YEAR, year);

        int minusday = 0;
        boolean othermonth = true;

        // minusday steps back to the Monday that opens the first row; a month starting on a
        // Thursday goes back 3 days. othermonth stays true unless the 1st is itself a Monday, so
        // the leading cells from the previous month are greyed.
        switch (calDate.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                minusday = -6;
                break;
            case Calendar.MONDAY:
                minusday = 0;
                othermonth = false;
                break;
            case Calendar.TUESDAY:
                minusday = -1;
                break;
            case Calendar.WEDNESDAY:
                minusday = -2;
                break;
            case Calendar.THURSDAY:
                minusday = -3;
                break;
            case Calendar.FRIDAY:
                minusday = -4;
                break;
            case Calendar.SATURDAY:
                minusday = -5;
                break;
        }

        // The template is read anew for each month, so markers replaced for one month never affect
        // the next.
        String strTEMPLATE = JExport.readRawTextFile(mCtx, R.raw.template_1);

        String m = getMonthStr(monat);

        strTEMPLATE = strTEMPLATE.replace(ERSETZ_MONAT, m);
        strTEMPLATE = strTEMPLATE.replace(ERSETZ_JAHR, String.valueOf(year));

        calDate.add(Calendar.DAY_OF_MONTH, minusday);

        String day = ""; //$NON-NLS-1$
        String week = ""; //$NON-NLS-1$
        String phase = ""; //$NON-NLS-1$
        String color = ""; //$NON-NLS-1$
        String bgcolor = ""; //$NON-NLS-1$
        boolean changed = false;
        int aktField = 1;
        int aktWeek = 1;

        // starttag becomes the zero-based list index of the 1st, so day aday of the month is
        // listeJahr index starttag + aday - 1. For 3 March in a non-leap year this is 60 - 1 + 3 -
        // 1 = 61, which is day of year 62 minus one.
        int starttag = getFirstDayInYearOfMonth(monat, calDate.isLeapYear(year));
        starttag--;
        int aday = 0;
        int amon = 0;
        int ayear = 0;
        GregorianCalendar testAkt = new GregorianCalendar(TimeZone.getDefault());

        // n runs from 8 to 55, 48 steps in rows of eight. Each multiple of 8 is a week-number cell
        // and the next seven are Monday to Sunday, giving week markers 1 to 6 and day fields 1 to
        // 42.
        for (int n = 8; n < 56; n++) {

            if ((n % 8) == 0) {

                week = ERSETZ_WEEK;
                week = week.replace("?", String.valueOf(aktWeek)).trim(); //$NON-NLS-1$
                // The week number is read at the row's Monday, because the previous row's day
                // cells have just moved calDate onto it. WEEK_OF_YEAR follows the week rules of
                // the default locale.
                strTEMPLATE = strTEMPLATE.replace(week, String.valueOf(calDate.get(Calendar.WEEK_OF_YEAR)));

                aktWeek++;
            }
            else {

                aday = calDate.get(Calendar.DAY_OF_MONTH);
                amon = calDate.get(Calendar.MONTH);
                ayear = calDate.get(Calendar.YEAR);

                // Reaching day 1 in the first row switches from previous-month cells to the month
                // itself. From cell 35 on, a day 1 can only be the next month's first, so
                // othermonth is turned back on and changed stops the first rule from firing again.
                if (othermonth && aday == 1 && !changed) {
                    othermonth = false;
                }

                if (n >= 35 && aday == 1) {
                    othermonth = true;
                    changed = true;
                }

                day = ERSETZ_DAY;
                day = day.replace("?", String.valueOf(aktField)); //$NON-NLS-1$
                // Each numbered marker appears for one cell, so this replacement fills exactly
                // that cell's day number.
                strTEMPLATE = strTEMPLATE.replace(day, String.valueOf(aday)); //$NON-NLS-1$
                phase = ERSETZ_PHASE;
                phase = phase.replace("?", String.valueOf(aktField)); //$NON-NLS-1$
                color = ERSETZ_COLOR_DAY;
                color = color.replace("?", String.valueOf(aktField)); //$NON-NLS-1$
                bgcolor = ERSETZ_BGCOLOR_DAY;
                bgcolor = bgcolor.replace("?", String.valueOf(aktField)); //$NON-NLS-1$

                if (!othermonth) {
                    Define_Phase ph = listeJahr.get(starttag + aday - 1);
                    strTEMPLATE = strTEMPLATE.replace(color, "#000000"); //$NON-NLS-1$

                    if (events != null) {
                        boolean setPhase = false;
                        // The first event titled DISPO that starts on this day wins; otherwise the
                        // day's phase name is shown on grey #AAAAAA.
                        for (int i = 0; i < events.size(); i++) {
                            testAkt.setTimeInMillis(events.get(i).dtstart);
                            if (testAkt.get(Calendar.DAY_OF_MONTH) == aday && testAkt.get(Calendar.MONTH) == amon && testAkt.get(Calendar.YEAR) == ayear
                                    && events.get(i).title.equals(mCtx.getString(R.string.DISPO))) {
                                strTEMPLATE = strTEMPLATE.replace(phase, "D"); //$NON-NLS-1$
                                strTEMPLATE = strTEMPLATE.replace(bgcolor, "#44A5FF"); //$NON-NLS-1$
                                setPhase = true;
                                break;
                            }
                        }
                        if (!setPhase) {
                            strTEMPLATE = strTEMPLATE.replace(phase, ph.name);
                            strTEMPLATE = strTEMPLATE.replace(bgcolor, "#AAAAAA"); //$NON-NLS-1$
                        }
                    }
                    else {
                        strTEMPLATE = strTEMPLATE.replace(phase, ph.name);
                        strTEMPLATE = strTEMPLATE.replace(bgcolor, "#AAAAAA"); //$NON-NLS-1$
                    }
                }
                else {
                    strTEMPLATE = strTEMPLATE.replace(phase, ""); //$NON-NLS-1$
                    strTEMPLATE = strTEMPLATE.replace(color, "#FFFFFF"); //$NON-NLS-1$
                    strTEMPLATE = strTEMPLATE.replace(bgcolor, "#4D4D4D"); //$NON-NLS-1$
                }

                aktField++;

                calDate.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return strTEMPLATE;
    }

    /*
     * Erstellt aus den Daten in MyContentValues eine FDF-Datei, die auf die angegebene PDF-Datei verweist.
     * Die PDF-Datei wird im App-Verzeichnis auf dem externen Speicher erwartet.
     */

    public String exportWegstrecke(String pdffile, MyContentValues[] info, boolean mail) {
        // Saves an FDF file (safeToStorage type 2) built from the given key/value pairs, whose /F
        // entry names pdffile so a reader opening the FDF fills that form. Returns "<fdf path> -
        // <pdf path>", the PDF path being pdffile inside the app folder. Null comes back when an
        // argument is null, saving fails, or building the mail intent throws. With mail set, both
        // files are offered to a chooser with an explanatory body text.
        if (pdffile == null || info == null) {
            return null;
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            Log.e(mCtx.getString(R.string.app_name), "JExport - exportWegstrecke " + e.getMessage());
        }

        // The /ID entry is the MD5 of the current time in milliseconds, so every export gets a new
        // identifier.
        md5.reset();
        md5.update(String.valueOf(System.currentTimeMillis()).getBytes());
        byte[] result = md5.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < result.length; i++) {
            hexString.append(Integer.toHexString(0xFF & result[i]));
        }

        // FDF header and the opening of object 1, whose /Fields array is filled by the loop below.
        String data = "%FDF-1.2\n" + //$NON-NLS-1$
            "%âãÏÓ\n" + //$NON-NLS-1$
            "1 0 obj\n" + //$NON-NLS-1$
            "<< \n" + //$NON-NLS-1$
            "/FDF << /Fields [ "; //$NON-NLS-1$

        int len;

        for (int n = 0; n < info.length; n++) {
            // Entries with neither a value nor an array are skipped. An array entry becomes a
            // parent with kids named by index 0, 1, 2, so the form sees names like von.0. A null
            // element is left out, but later kids keep their own index.
            if (info[n].getVal() != null || info[n].getValArray() != null) {
                if (info[n].isArray()) {
                    data = data + "<</T(" + info[n].getKey() + ")/Kids["; //$NON-NLS-1$ //$NON-NLS-2$
                    len = info[n].getValArray().length;
                    for (int m = 0; m < len; m++) {
                        if (info[n].getValArray()[m] != null) {
                            // Backslashes are escaped before parentheses, so the backslashes added
                            // for '(' and ')' are not doubled again. "a(b)" becomes "a\(b\)", and
                            // "a\b" becomes "a\\b"; values are trimmed first.
                            data = data + "<</T(" + String.valueOf(m) + ")/V (" + info[n].getValArray()[m].trim().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")>>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }
                    }
                    data = data + "]>>"; //$NON-NLS-1$
                }
                else {
                    // Scalar entries trim both key and value, while array keys are written
                    // untrimmed.
                    data = data + "<</T(" + info[n].getKey().trim() + ")/V(" + info[n].getVal().trim().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")>>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        // /F holds pdffile as a bare name, which a reader resolves relative to the FDF. The PDF
        // must therefore sit in the same folder as the FDF when the FDF is opened.
        data = data + "] \n" + "/F (" + pdffile + ") /ID [ <" + hexString.toString() + ">\n] >> \n" + ">> \n" + "endobj\n" + "trailer\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            + "<<\n" + "/Root 1 0 R \n\n" + ">>\n" + "%%EOF\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        String filename = safeToStorage(data, 2);

        if (filename != null && mail) {
            try {
                String fileName = URLEncoder.encode(TMPFDFFILE, "UTF-8"); //$NON-NLS-1$

                File fdfDir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                fdfDir.mkdirs();
                String PATH = fdfDir.getAbsolutePath() + "/" + fileName.trim().toString(); //$NON-NLS-1$
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // The FDF path is rebuilt from TMPFDFFILE in the same folder safeToStorage wrote
                // to; the PDF is taken from that folder under pdffile.
                Uri fdf = Uri.parse("file://" + PATH); //$NON-NLS-1$

                File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
                dir.mkdirs();
                File file = new File(dir, pdffile);

                Uri pdf = Uri.parse("file://" + file.getAbsolutePath()); //$NON-NLS-1$
                uris.add(fdf);
                uris.add(pdf);

                Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

                i.setType("*/*"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_EMAIL, ""); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Wegstreckenentschädigung"); //$NON-NLS-1$
                i.putExtra(android.content.Intent.EXTRA_TEXT,
                    "E-Mail mit 2 Anhängen: FDF-Datei = Datei mit Daten; PDF-Datei = Formular\nBeide Dateien in 1 Verzeichnis kopieren und die FDF-Datei öffnen, welche auf die PDF-Datei verweißt.\nSchließlich sollte der Acrobat Reader die ausgefüllte PDF-Datei anzeigen und das drucken ermöglichen."); //$NON-NLS-1$
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                mCtx.startActivity(Intent.createChooser(i, mCtx.getString(R.string.btn_choose_mailapp)));
                // Returned only after the chooser was started; if building the intent throws, the
                // check below fails because mail is set, and null is returned.
                return filename + " - " + file.getAbsolutePath(); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                Log.e(mCtx.getString(R.string.app_name), "JExport - exportWegstrecke " + e.getMessage());
            }
        }
        // Without mail, the same combined string is returned and no chooser opens.
        if (filename != null && !mail) {
            File dir = new File(Environment.getExternalStorageDirectory(), mCtx.getString(R.string.app_name));
            dir.mkdirs();
            File file = new File(dir, pdffile);
            return filename + " - " + file.getAbsolutePath(); //$NON-NLS-1$
        }
        return null;
    }
}
