/*
 * Drives the heater settings screen while Robolectric's SmsManager shadow captures what is sent.
 * starte sets the purchase flag, clears the last sent message and enters the target number. Each
 * test then clicks or chooses preferences and checks the destination and text of the last SMS.
 * Commands that change the heater's setup carry the PIN in front, 1234 until a new PIN is sent and
 * the new one after that, and some are sent only after a confirmation dialog.
 */
package de.zalrevex.dienstplanapp.logik.storage.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.telephony.SmsManager;
import android.widget.EditText;

import de.zalrevex.dienstplanapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The heater's settings screen: every command goes out as an SMS to the heater's number. */
@RunWith(RobolectricTestRunner.class)
public class WebastoPreferencesTest {

    private static final String NR = "+491701234567";
    private WebastoPreferences act;

    /** Buys the heater control (only tests may), opens the screen and enters the heater's number. */
    private void starte(String nr) {
        // Without this flag the screen finishes right at creation, as the first test shows.
        MyPreferences.setWebastoBuy(RuntimeEnvironment.getApplication(), true);
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams(); // SmsManager bleibt über Tests bestehen
        act = Robolectric.buildActivity(WebastoPreferences.class).setup().get();
        eingeben("webastorufnummer", nr);
    }

    private void klick(String key) {
        // Clicking the preference opens its dialog or toggles its value; idling then runs the
        // handlers that send the SMS.
        act.findPreference(key).performClick(act.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void eingeben(String key, String text) {
        EditTextPreference p = (EditTextPreference) act.findPreference(key);
        klick(key);
        p.getEditText().setText(text);
        ok((AlertDialog) p.getDialog());
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waehle(String key, int eintrag) {
        klick(key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(eintrag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sms(String text) {
        // Only the last sent message is kept, so each check must follow the action it belongs to.
        assertEquals(NR, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(text, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void ohneKaufSchliesstSichDerBildschirmSofort() {
        assertTrue(Robolectric.buildActivity(WebastoPreferences.class).create().get().isFinishing());
    }

    @Test
    public void betriebsartUndStoppTC3() {
        starte(NR);
        // Entry 1 sends SUMMER and entry 0 sends WINTER; entry 2 first opens a temperature dialog.
        waehle("listwebasto1", 1);
        sms("SUMMER");
        waehle("listwebasto1", 0);
        sms("WINTER");
        waehle("listwebasto1", 2);
        ok(ShadowAlertDialog.getLatestAlertDialog()); // vorgegeben 20 °C
        sms("AUTOMODE:20");
        klick("webastostop");
        sms("STOP");
    }

    @Test
    public void antwortLaufzeitUndAkklimatisierung() {
        starte(NR);
        klick("webastoresult"); // an -> aus
        sms("1234ASPONSE:OFF");
        // 45 minutes are sent with three digits, as TIMER1:045.
        eingeben("webastomin", "45");
        sms("1234TIMER1:045");
        klick("webastoacclim"); // an -> aus
        sms("1234ACCLIM:OFF");
    }

    @Test
    public void rufnummernPinUndWerkseinstellungenNachBestaetigung() {
        starte(NR);
        klick("webastonr");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.editText1)).setText("+491711111111");
        ((EditText) d.findViewById(R.id.editText2)).setText("+491722222222");
        // The first OK takes both numbers, and the second dialog confirms the send.
        ok(d);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        sms("1234ACCLIM:+491711111111:+491722222222");
        eingeben("webastopin", "4321");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        // The new PIN is sent twice, and from then on commands are prefixed with 4321.
        sms("1234PIN:4321:4321");
        klick("webastostd");
        sms("4321SETDEFAULT");
    }

    @Test
    public void rufnummernNurMitAkklimatisierungUndTC3() {
        starte(NR);
        klick("webastoacclim"); // an -> aus
        // A new screen shows the number entry disabled while acclimatisation is off, and also with
        // version TC2 chosen even though acclimatisation is back on.
        assertFalse(Robolectric.buildActivity(WebastoPreferences.class).setup().get().findPreference("webastonr").isEnabled());
        klick("webastoacclim"); // aus -> an
        waehle("webastoversion", 1); // TC2 Connect
        assertFalse(Robolectric.buildActivity(WebastoPreferences.class).setup().get().findPreference("webastonr").isEnabled());
    }

    @Test
    public void stoppTC2() {
        starte(NR);
        waehle("webastoversion", 1); // TC2 Connect
        klick("webastostop");
        // With TC2 chosen, stop is sent as the PIN followed by OFF, not as STOP.
        sms("1234 OFF");
    }

    @Test
    public void ungueltigeRufnummerWirdAbgelehnt() {
        // A number that is not a phone number blocks the send: no SMS goes out and the error toast
        // shows instead.
        starte("Heizung");
        klick("webastostop");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(act.getString(R.string.webasto_options_err1), ShadowToast.getTextOfLatestToast());
    }
}
