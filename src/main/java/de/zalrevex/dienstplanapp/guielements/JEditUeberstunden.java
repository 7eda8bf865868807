/*
 * Lets the user view, change or delete a signed hours-and-minutes value with a note for the
 * calendar day given by the "time" intent extra, stored through JUeberstunden. onCreate looks up
 * the record for that day and prefills the two NumberPickers, the sign spinner, the checkbox and
 * the note. A non-zero "hours" extra then overrides the pickers and the sign. The options menu
 * ends the flow: save passes the picker values, negated for "-", to mDB.update with the checkbox
 * state as flag, and delete removes by timestamp. Around this, onCreate and onResume apply the
 * rotation preference and drive the ad banner or its fallback layout.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.database.JUeberstunden;
import de.zalrevex.dienstplanapp.logik.database.Ueberstunden;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.GregorianCalendar;
import java.util.TimeZone;

public class JEditUeberstunden extends Activity {

    /**
     * Millisecond timestamp from the "time" extra; it selects the day to load and is the key
     * passed to update and delete.
     */
    private long time;
    /**
     * Hour picker limited to 0–23 in onCreate; its value never carries the sign, which lives in
     * spinUebPlus.
     */
    private NumberPicker pickHH;
    private NumberPicker pickMM;

    /**
     * Sign selector filled from R.array.plus_minus; position 1 is selected for negative values,
     * and save compares the selected text with "-".
     */
    private Spinner spinUebPlus;
    /**
     * When checked, the value goes to the rot field and update gets true; when unchecked it goes
     * to schwarz and update gets false.
     */
    private CheckBox chBoxStunden;
    private EditText mNotiz;

    private JUeberstunden mDB;
    /**
     * Record for the day loaded in onCreate, or null when getDate finds none; save branches on
     * this.
     */
    private Ueberstunden tmpUeb;

    private Context ctx;

    private AdView adView;
    /**
     * True while a fallback layout has been put into adView in place of a real ad; onAdOpened
     * reads it to decide whether to remove that layout.
     */
    private boolean bstdAd;

    /**
     * Fallback layout; once set it stays non-null, which keeps it from being inflated a second
     * time.
     */
    private LinearLayout brainlay = null;

    private InputFilter[] mFilterArray;
    private DigitsKeyListener mDigitKeyListener;

    @Override
    public void onPause() {
        super.onPause();
        // adView comes from findViewById in onCreate, so the null check covers a layout without
        // the banner.
        if (adView != null) {
            adView.pause();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same condition as in onCreate: the banner is only resumed when checkWerbung reports
        // false.
        if (!DienstplanerMain.checkWerbung(this)) {
            if (adView != null) {
                adView.resume();
            }
        }
        // Re-applied on every resume so a changed rotation preference takes effect on return; a
        // value matching none of the three strings leaves the requested orientation as it was.
        if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_sensor))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_landscape))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_portrait))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ueberstundendlg);
        adView = (AdView) findViewById(R.id.adViewUeb);
        ctx = this;
        // The action bar is hidden only when hasMenuButton reports true; the options menu below is
        // still created either way.
        if (DienstplanerMain.hasMenuButton(JEditUeberstunden.this)) {
            ActionBar myBar = getActionBar();
            if (myBar != null) {
                myBar.hide();
            }
        }
        if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_sensor))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_landscape))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        } else if (MyPreferences.getRotation(JEditUeberstunden.this).equals(getString(R.string.rotation_portrait))) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        // checkWerbung true switches the banner off; otherwise adblockcheck chooses between a real
        // ad request with a fallback listener and showing the R.layout.ad2 fallback directly.
        if (!DienstplanerMain.checkWerbung(this)) {
            if (!DienstplanerMain.adblockcheck(this)) {
                adView.setAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorcode) {
                        // The fallback layout is inflated at most once, because brainlay stays set
                        // after the first failure; bstdAd marks it for removal.
                        if (!bstdAd) {
                            LayoutInflater inflateLayout = getLayoutInflater();
                            if (brainlay == null) {
                                brainlay = (LinearLayout) inflateLayout.inflate(
                                        R.layout.ad,
                                        (ViewGroup) findViewById(R.id.layBrain));
                                adView.addView(brainlay);
                                bstdAd = true;
                            }
                        }
                        // The banner is made visible even on failure so the fallback layout added
                        // above can be seen.
                        adView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        // Removes the fallback layout shown after a failed load.
                        if (bstdAd && brainlay != null) {
                            // Removes only the first child whose id is R.id.layBrain, then stops.
                            for (int n = 0; n < adView.getChildCount(); n++) {
                                if (adView.getChildAt(n).getId() == R.id.layBrain) {
                                    adView.removeViewAt(n);
                                    break;
                                }
                            }
                        }
                        // Reset even when nothing was removed; because brainlay stays set, a later
                        // failure will not inflate the fallback again.
                        bstdAd = false;
                    }
                });
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(DienstplanerMain.getRequest(null));

            } else {
                // No ad is requested on this path; the fallback is marked as shown right away.
                bstdAd = true;
                LayoutInflater inflateLayout = getLayoutInflater();
                if (brainlay == null) {
                    brainlay = (LinearLayout) inflateLayout.inflate(
                            R.layout.ad2,
                            (ViewGroup) findViewById(R.id.layBrain));
                    adView.addView(brainlay);
                    adView.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // Hidden and then set to GONE so the banner also takes no space in the layout.
            adView.setVisibility(View.INVISIBLE);
            adView.setVisibility(View.GONE);
        }

        mFilterArray = new InputFilter[1];
        mFilterArray[0] = new InputFilter.LengthFilter(4);
        mDigitKeyListener = new DigitsKeyListener(true, true);

        chBoxStunden = (CheckBox) findViewById(R.id.chBoxUebstdAuszahl);

        mNotiz = (EditText) findViewById(R.id.ueb_notiz);

        pickHH = (NumberPicker) findViewById(R.id.editUebstd);
        pickMM = (NumberPicker) findViewById(R.id.editUebMin);

        spinUebPlus = (Spinner) findViewById(R.id.spn_plus_minus);

        ArrayAdapter<CharSequence> adapterPM = ArrayAdapter.createFromResource(this, R.array.plus_minus, android.R.layout.simple_spinner_item);
        adapterPM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinUebPlus.setAdapter(adapterPM);

        // Both pickers start at zero; the stored record or the "hours" extra below may overwrite
        // these values.
        pickHH.setCurrent(0);
        pickMM.setCurrent(0);
        pickHH.setRange(0, 23);
        pickMM.setRange(0, 59);

        mDB = new JUeberstunden(getApplicationContext());

        // Callers must start the activity with extras holding "time", because getExtras() is used
        // without a null check.
        time = getIntent().getExtras().getLong("time");
        // The timestamp is split in the default time zone; MONTH is Calendar's zero-based month
        // and is passed to getDate as is, e.g. 5 March gives getDate(5, 2, year).
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.setTimeInMillis(time);
        tmpUeb = mDB.getDate(cal.get(GregorianCalendar.DAY_OF_MONTH), cal.get(GregorianCalendar.MONTH), cal.get(GregorianCalendar.YEAR));
        // Bundle.getDouble yields 0.0 when "hours" is absent, which skips the override further
        // down.
        double hours = getIntent().getExtras().getDouble("hours");

        if (tmpUeb != null) {
            // A non-zero rot marks a record saved with the checkbox on; otherwise schwarz holds
            // the value. For example, rot = -1.5 fills the pickers from getStundenFromDez and
            // getMinutenFromDez, moves the spinner to position 1 and checks the box.
            if (tmpUeb.rot != 0) { // AUszahl.

                pickHH.setCurrent(JUeberstunden.getStundenFromDez(tmpUeb.rot));
                pickMM.setCurrent(JUeberstunden.getMinutenFromDez(tmpUeb.rot));
                if (tmpUeb.rot < 0) {
                    spinUebPlus.setSelection(1);
                }

                chBoxStunden.setChecked(true);
                mNotiz.setText(tmpUeb.notiz);
            } else {
                pickHH.setCurrent(JUeberstunden.getStundenFromDez(tmpUeb.schwarz));
                pickMM.setCurrent(JUeberstunden.getMinutenFromDez(tmpUeb.schwarz));
                if (tmpUeb.schwarz < 0) {
                    spinUebPlus.setSelection(1);
                }

                chBoxStunden.setChecked(false);
                mNotiz.setText(tmpUeb.notiz);
            }

        }

        // A non-zero extra replaces the stored value in the pickers and sign but keeps the
        // checkbox and note taken from the record.
        if (hours != 0) {
            pickHH.setCurrent(JUeberstunden.getStundenFromDez(hours));
            pickMM.setCurrent(JUeberstunden.getMinutenFromDez(hours));
            if (hours < 0) {
                spinUebPlus.setSelection(1);
            } else {
                // Set explicitly to "+" because a negative stored record may already have selected
                // position 1.
                spinUebPlus.setSelection(0);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.uebeditmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.uebmenucancel:

                // Leaves without writing anything.
                this.finish();

                return true;

            case R.id.uebmenudel:

                // Deletes by timestamp through a fresh JUeberstunden on ctx, whether or not a
                // record was loaded.
                JUeberstunden db = new JUeberstunden(ctx);
                db.delete(time);

                this.finish();

                return true;

            case R.id.uebmenusave:
                // Both branches persist through mDB.update; only the first one also changes the
                // loaded tmpUeb in memory.
                if (tmpUeb != null) {

                    String tNotiz = null;

                    // The note falls back to an empty string so update never receives null.
                    if (mNotiz.getText() != null) {
                        tNotiz = mNotiz.getText().toString();
                    }
                    if (tNotiz == null) {
                        tNotiz = "";
                    }

                    // The chosen field of tmpUeb gets the signed decimal value and the other field
                    // is zeroed, matching how onCreate tells the two apart.
                    if (chBoxStunden.isChecked()) {
                        tmpUeb.rot = JUeberstunden.getDezFromStdMin(
                                pickHH.getCurrent(), pickMM.getCurrent());
                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            tmpUeb.rot = tmpUeb.rot * -1.0;
                        }
                        tmpUeb.schwarz = 0.0;
                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            // Hours and minutes are both negated for "-": 2 h 15 min with "-"
                            // passes -2 and -15.
                            mDB.update(true, pickHH.getCurrent() * -1, pickMM.getCurrent() * -1, time, tNotiz);
                        } else {
                            mDB.update(true, pickHH.getCurrent(), pickMM.getCurrent(), time, tNotiz);
                        }

                    } else {
                        tmpUeb.schwarz = JUeberstunden.getDezFromStdMin(
                                pickHH.getCurrent(), pickMM.getCurrent());
                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            tmpUeb.schwarz = tmpUeb.schwarz * -1.0;
                        }
                        tmpUeb.rot = 0.0;

                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            mDB.update(false, pickHH.getCurrent() * -1, pickMM.getCurrent() * -1, time, tNotiz);
                        } else {
                            mDB.update(false, pickHH.getCurrent(), pickMM.getCurrent(), time, tNotiz);
                        }

                    }
                } else {

                    // No record existed for the day, so update is called with the same arguments
                    // and no in-memory record is changed.
                    String tNotiz = null;

                    if (mNotiz.getText() != null) {
                        tNotiz = mNotiz.getText().toString();
                    }
                    if (tNotiz == null) {
                        tNotiz = "";
                    }

                    if (chBoxStunden.isChecked()) {

                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            mDB.update(true, pickHH.getCurrent() * -1, pickMM.getCurrent() * -1, time, tNotiz);
                        } else {
                            mDB.update(true, pickHH.getCurrent(), pickMM.getCurrent(), time, tNotiz);
                        }

                    } else {

                        if (spinUebPlus.getSelectedItem().toString().equals("-")) {
                            mDB.update(false, pickHH.getCurrent() * -1, pickMM.getCurrent() * -1, time, tNotiz);
                        } else {
                            mDB.update(false, pickHH.getCurrent(), pickMM.getCurrent(), time, tNotiz);
                        }

                    }

                }

                // The activity closes after saving, so the caller sees the result when it resumes.
                this.finish();
                return true;

            default:
                // Items not handled here go to the Activity default.
                return super.onOptionsItemSelected(item);
        }
    }
}
