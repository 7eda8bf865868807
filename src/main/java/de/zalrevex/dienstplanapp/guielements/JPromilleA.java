/*
 * Builds an estimate of blood alcohol from a preference screen: the user enters age, weight, size,
 * start and end hour, sex, meal and drinking habit, and adds drinks through a dialog. Added drinks
 * are kept in listDrinks and mirrored as text into the promille_drinks list, where picking an
 * entry removes that drink again. The "calc" menu item runs berechnen(), which fills empty fields
 * with defaults and maps the list choices to numbers. It then passes everything to JBAKAlgo and
 * shows the two per-mille values and the time returned by getClear in a dialog.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.promille.JBAKAlgo;
import de.zalrevex.dienstplanapp.logik.promille.JDrink;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class JPromilleA extends PreferenceActivity {
	
	/**
	 * These texts serve both as displayed entries and as stored entry values, and berechnen()
	 * compares stored values against them with equals, so a stored value from a changed text
	 * matches no branch there.
	 */
	private static final String ITM_MALZEIT_KEINE = "keine";
	private static final String ITM_MALZEIT_LEICHT = "kleine Mahlzeit";
	private static final String ITM_MALZEIT_MITTEL = "normale Mahlzeit";
	private static final String ITM_MALZEIT_GROSS = "große Mahlzeit";
	private static final String ITM_VERHALTEN_SELTEN = "selten bis nie";
	private static final String ITM_VERHALTEN_PARTY = "Party-/Wochenendtrinker";
	private static final String ITM_VERHALTEN_VIEL = "Vieltrinker";
	private static final String ITM_MALE = "Männlich";
	private static final String ITM_FEMALE = "Weiblich";
	public static final CharSequence[] ITEMS_SEX = {ITM_MALE,ITM_FEMALE};
	public static final CharSequence[] ITEMS_MALZEIT = {ITM_MALZEIT_KEINE,ITM_MALZEIT_LEICHT,ITM_MALZEIT_MITTEL,ITM_MALZEIT_GROSS};
	public static final CharSequence[] ITEMS_VERHALTEN = {ITM_VERHALTEN_SELTEN,ITM_VERHALTEN_PARTY,ITM_VERHALTEN_VIEL};
	/**
	 * Lets the anonymous listeners below use the activity as their Context.
	 */
	private JPromilleA _self = null;
	
	private EditTextPreference promille_age = null;
	private EditTextPreference promille_weight = null;
	private EditTextPreference promille_size = null;
	private EditTextPreference promille_time_begin = null;
	private EditTextPreference promille_time_ende = null;
	private ListPreference promille_sex = null;
	private ListPreference promille_malzeit = null;
	private ListPreference promille_verhalten = null;
	private ListPreference promille_drinks = null;
	private Preference promille_new_drink = null;
	
	/**
	 * Lives only in memory and starts empty on every onCreate, so a recreated activity loses all
	 * added drinks.
	 */
	private ArrayList<JDrink> listDrinks = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.promille);
        _self = this;
        
        // The action bar is hidden only when hasMenuButton reports true; otherwise it stays
        // visible.
        if(DienstplanerMain.hasMenuButton(this) == true) {
        	ActionBar actionBar;
        	actionBar = this.getActionBar();
        	if(actionBar != null) {
        		actionBar.hide();
        	}
        }
        
        // When the stored rotation matches none of the three strings, the requested orientation is
        // left unchanged.
        if(MyPreferences.getRotation(_self).equals(_self.getString(R.string.rotation_sensor))){
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
     	} else if(MyPreferences.getRotation(_self).equals(_self.getString(R.string.rotation_landscape))){
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
     	} else if(MyPreferences.getRotation(_self).equals(_self.getString(R.string.rotation_portrait))){
     		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     	}
        Toast.makeText(_self, "Es dauert eine Weile, bis der aufgenommene Alkohol im Blut ist. Das Maximum wird ca. nach 1 Stunde erreicht. Die Leber beginnt etwa 2 Stunden nach der Aufnahme mit dem Alkoholabbau.", Toast.LENGTH_LONG).show();
        listDrinks = new ArrayList<JDrink>();
    	// Four characters for size and weight, two (filter2) for age and the two hours.
    	InputFilter[] filter = new InputFilter[]{
        		new InputFilter.LengthFilter(4)
        };
    	InputFilter[] filter2 = new InputFilter[]{
        		new InputFilter.LengthFilter(2)
        };
    	// Digits only: no sign and no decimal point, as berechnen() reads whole numbers. One
    	// listener instance is shared by all five fields.
    	DigitsKeyListener digitKeyListener = new  DigitsKeyListener(false, false);
        
        promille_age = (EditTextPreference)findPreference("promille_age");
        promille_weight = (EditTextPreference)findPreference("promille_weight");
        promille_size = (EditTextPreference)findPreference("promille_size");
        promille_time_begin = (EditTextPreference)findPreference("promille_time_begin");
        promille_time_ende = (EditTextPreference)findPreference("promille_time_ende");
        promille_new_drink = findPreference("promille_new_drink");
        promille_sex = (ListPreference)findPreference("promille_sex");
        promille_sex.setEntries(ITEMS_SEX);
        promille_sex.setEntryValues(ITEMS_SEX);
        promille_malzeit = (ListPreference)findPreference("promille_malzeit");
        promille_malzeit.setEntries(ITEMS_MALZEIT);
        promille_malzeit.setEntryValues(ITEMS_MALZEIT);
        promille_verhalten = (ListPreference)findPreference("promille_verhalten");
        promille_verhalten.setEntries(ITEMS_VERHALTEN);
        promille_verhalten.setEntryValues(ITEMS_VERHALTEN);
        promille_drinks = (ListPreference)findPreference("promille_drinks");
        // Stays disabled until the first drink is saved, since an empty list has nothing to pick.
        promille_drinks.setEnabled(false);
        EditText etAge = promille_age.getEditText();
        etAge.setFilters(filter2);
        etAge.setKeyListener(digitKeyListener);
        EditText etSize = promille_size.getEditText();
        etSize.setFilters(filter);
        etSize.setKeyListener(digitKeyListener);
        EditText etWeight = promille_weight.getEditText();
        etWeight.setFilters(filter);
        etWeight.setKeyListener(digitKeyListener);
        EditText etBegin = promille_time_begin.getEditText();
        EditText etEnde = promille_time_ende.getEditText();
        etBegin.setFilters(filter2);
        etBegin.setKeyListener(digitKeyListener);
        etEnde.setFilters(filter2);
        etEnde.setKeyListener(digitKeyListener);
        
        promille_new_drink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	            builder.setTitle("Getränk angeben:");
	            builder.setIcon(R.drawable.icon);
	            builder.setCancelable(true);
	            LayoutInflater inflater = getLayoutInflater();
	    		final LinearLayout dialoglayout = (LinearLayout)inflater.inflate(R.layout.getraenk, (ViewGroup) findViewById(R.id.getraenkeLayout));
	            builder.setView(dialoglayout);
	            builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
	
	            	@Override
	                public void onClick(DialogInterface dialog, int which) {
	            		dialog.cancel();
	            	}
				});
				builder.setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText editVol = (EditText)dialoglayout.findViewById(R.id.promille_editVol);
						EditText editVolProz = (EditText)dialoglayout.findViewById(R.id.promille_editVolProz);
						EditText editAnz = (EditText)dialoglayout.findViewById(R.id.promille_editAnz);
						JDrink drink =  new JDrink();
						String strml = editVol.getText().toString();
						// An empty volume or percentage leaves that JDrink field as the
						// constructor set it; the zero check below then decides whether the drink
						// is kept.
						if(strml != null && strml.length() > 0) {
							drink.ml = Integer.parseInt(strml); 
						}
						String strproz = editVolProz.getText().toString();
						if(strproz != null && strproz.length() > 0) {
							drink.proz = Double.parseDouble(strproz);
						}
						String stranz = editAnz.getText().toString();
						if(stranz != null && stranz.length() > 0) {
							drink.anzahl = Integer.parseInt(stranz);
						} else {
							drink.anzahl = 1;
						}
						// A drink with zero volume or zero percentage is not added, but the dialog
						// still closes, so the user must open it again.
						if(drink.ml == 0 || drink.proz == 0) {
							Toast.makeText(_self, "Bitte geben sie alle Daten an!", Toast.LENGTH_SHORT).show();
						} else {
							listDrinks.add(drink);
							// Entries and values are rebuilt from the whole list, both as
							// toString(), so the value of an entry is the drink's text and
							// identifies it in the change listener.
							String[] DrinksEntryArray = new String[listDrinks.size()];
							for(int n=0;n<listDrinks.size();n++) {
								 DrinksEntryArray[n] = listDrinks.get(n).toString();
							}
							promille_drinks.setEntries(DrinksEntryArray);
							promille_drinks.setEntryValues(DrinksEntryArray);
							if(listDrinks != null && listDrinks.size() > 0) {
								promille_drinks.setEnabled(true);
							}
						}
						dialog.cancel();
						
					}
				});
	            AlertDialog alert = builder.create();
	            alert.show();
	            return true;
			}
        });
        
        promille_drinks.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is the chosen entry value, the drink's toString(). Only the first drink
				// with that text is removed, so of two identical drinks one is removed per pick.
				String wahl = (String) newValue;
				int n=0;
				for(n=0;n<listDrinks.size();n++) {
					if(listDrinks.get(n).toString().equals(wahl)) {
						listDrinks.remove(n);
						break;
					}
				}
				String[] DrinksEntryArray = new String[listDrinks.size()];
				for(n=0;n<listDrinks.size();n++) {
					DrinksEntryArray[n] = listDrinks.get(n).toString();
				}
				promille_drinks.setEntries(DrinksEntryArray);
				promille_drinks.setEntryValues(DrinksEntryArray);
				// Removing the last drink disables the list again, as in onCreate.
				if(listDrinks != null && listDrinks.size() > 0) {
					promille_drinks.setEnabled(true);
				} else {
					promille_drinks.setEnabled(false);
				}
				return true;
			}
		});
            
    } 
    
    private void berechnen() {
    	// Only the drink list is required; every other field falls back to a default below.
    	if(listDrinks.size() == 0) {
    		Toast.makeText(_self, "Bitte geben sie alle Daten an!", Toast.LENGTH_SHORT).show();
    	} else {
	    	int alk_gramm = JBAKAlgo.getGrammFromDrinks(listDrinks);
	    	String strage = promille_age.getText();
	    	String strweight = promille_weight.getText();
	    	String strsize = promille_size.getText();
	    	String strtimeb = promille_time_begin.getText();
	    	String strtimee = promille_time_ende.getText();
	    	// Empty text fields default to start 18, end 22, weight 75, size 175 and age 25.
	    	if(strtimeb == null || strtimeb.length() == 0)
	    		strtimeb = "18";
	    	if(strtimee == null || strtimee.length() == 0)
	    		strtimee = "22";
	    	if(strweight == null || strweight.length() == 0)
	    		strweight = "75";
	    	if(strsize == null || strsize.length() == 0)
	    		strsize = "175";
	    	if(strage == null || strage.length() == 0)
	    		strage = "25";
	    	
	    	String strsex = promille_sex.getValue();
	    	String strmalzeit = promille_malzeit.getValue();
	    	String strverhalten = promille_verhalten.getValue();
	    	// An unset list choice counts as male, no meal and party drinker.
	    	if(strsex == null)
	    		strsex = ITM_MALE;
	    	if(strmalzeit == null)
	    		strmalzeit = ITM_MALZEIT_KEINE;
	    	if(strverhalten == null)
	    		strverhalten = ITM_VERHALTEN_PARTY;
	    	
	    	// Female maps to 1 and male to 2; because sex starts at 1, a stored value matching
	    	// neither also gets 1.
	    	int sex = 1;
	    	double mahlzeit = 0;
	    	double tverhalten = 0;
	    	
	    	if(strsex.equals(ITM_FEMALE))
	    		sex = 1;
	    	else if(strsex.equals(ITM_MALE))
	    		sex = 2;
	    	
	    	// Meal factor: none 0, small 1, normal 1.5, large 2; an unmatched value keeps 0.
	    	if(strmalzeit.equals(ITM_MALZEIT_KEINE))
	    		mahlzeit = 0;
	    	else if(strmalzeit.equals(ITM_MALZEIT_LEICHT))
	    		mahlzeit = 1;
	    	else if(strmalzeit.equals(ITM_MALZEIT_MITTEL))
	    		mahlzeit = 1.5;
	    	else if(strmalzeit.equals(ITM_MALZEIT_GROSS))
	    		mahlzeit = 2;
	    	
	    	// Drinking habit gives tverhalten 0.1, 0.14 or 0.19; it is passed to both estimates
	    	// and to getClear, and an unmatched value keeps 0.
	    	if(strverhalten.equals(ITM_VERHALTEN_SELTEN))
	    		tverhalten = 0.1;
	    	else if(strverhalten.equals(ITM_VERHALTEN_PARTY))
	    		tverhalten = 0.14;
	    	else if(strverhalten.equals(ITM_VERHALTEN_VIEL))
	    		tverhalten = 0.19;
	    	
	    	double watson = JBAKAlgo.getPromilleWatson(Integer.parseInt(strage), Integer.parseInt(strsize), Integer.parseInt(strweight), sex, alk_gramm, mahlzeit, Integer.parseInt(strtimeb), Integer.parseInt(strtimee), tverhalten);
	    	// Unlike the Watson call, this one receives neither age nor size.
	    	double witmark = JBAKAlgo.getPromilleWitmark(Integer.parseInt(strweight), sex, alk_gramm, mahlzeit, Integer.parseInt(strtimeb), Integer.parseInt(strtimee), tverhalten);
	    	
	    	// Punkt als Dezimaltrenner, damit Double.parseDouble das Ergebnis lesen kann
	    	DecimalFormat format = new DecimalFormat("###000.##", new DecimalFormatSymbols(Locale.US));
	    	// Formatting and parsing again rounds to at most two decimals, e.g. 0.8567 becomes
	    	// "000.86" and then 0.86; the three zeros only pad the text.
	    	watson = Double.parseDouble(format.format(watson));
	    	witmark = Double.parseDouble(format.format(witmark));
	    	
	    	// Today's date with the end hour and zero minutes; the calendar is lenient, so an end
	    	// hour of 24 rolls over to midnight of the next day.
	    	GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
	    	cal.setTimeInMillis(System.currentTimeMillis());
	    	cal.set(Calendar.HOUR_OF_DAY,Integer.parseInt(strtimee));
	    	cal.set(Calendar.MINUTE, 0);
	    	cal.set(Calendar.SECOND, 0);
	    	cal.set(Calendar.MILLISECOND, 0);
	    	// getClear starts from the drinking end (today at the end hour), and the Watson value
	    	// is used.
	    	long clear = JBAKAlgo.getClear(watson, cal.getTimeInMillis(), mahlzeit, tverhalten);
	    	// The calendar is reused to hold the returned time so the message can format it.
	    	cal.setTimeInMillis(clear);
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(_self);
	        builder.setTitle("Ergebis (Schätzangaben; ohne Gewähr):");
	        builder.setIcon(R.drawable.icon);
	        builder.setCancelable(true);
	        // The clearing time is formatted with day, month, year and 24-hour time in the default
	        // time zone.
	        builder.setMessage("aufgenommene Alkoholmenge: " + String.valueOf(alk_gramm) + "g/l\nPromillewert zum Trinkende:\nnach Watson: ~" + String.valueOf(watson) + "  (genauer)\nnach Witmark: ~" + String.valueOf(witmark) + " (ungenau)\n" + "0,0% um ca.: " + new SimpleDateFormat("dd.MM.yyyy - HH:mm").format(cal.getTime()) + " Uhr");
	        builder.setPositiveButton("Schließen", new DialogInterface.OnClickListener() {

	        	@Override
	            public void onClick(DialogInterface dialog, int which) {
	        		dialog.cancel();
	        	}
			});
	        AlertDialog alert = builder.create();
	        alert.show();
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.promillemenu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu Eintraege auswerten und ueber entsprechende Aktion traversieren
    	switch (item.getItemId()){

    		// Calculation and closing are reached only through this menu; other items go to the
    		// superclass.
    		case R.id.promille_calc:
    			berechnen();
    			return true;
    		case R.id.promille_close:
    			finish();
    			return true;
    	}
    	return super.onOptionsItemSelected(item); 		
    }
}
