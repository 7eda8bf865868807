/*
 * Robolectric tests for the calendar-export download in WebViewA, served by StubServer. setUp
 * creates a stub calendar, keeps its id in calId for reading events back, and starts the server on
 * stubs/data; tearDown stops it. Each test calls the WebView's download listener with the export
 * URL. warteAufDialog then polls for the calendar-choice dialog, idling the main looper between
 * tries. One test checks that the listener returns while a request is still pending. The other
 * confirms the first calendar and waits until its events are in the calendar.
 */
package de.zalrevex.dienstplanapp.guielements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import de.zalrevex.dienstplanapp.KalenderStubHilfe;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.calendar.Events;
import de.zalrevex.dienstplanapp.logik.calendar.JCalendar;
import de.zalrevex.stubs.StubServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebViewATest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;
	/**
	 * The id of the stub calendar, which readEvents uses to read the imported events back.
	 */
	private int calId;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		calId = KalenderStubHilfe.kalender(ctx);
		StubServer.start(new File("stubs/data"));
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private static AlertDialog warteAufDialog() throws InterruptedException {
		// Up to 100 tries of 100 ms each, about 10 s; the looper is idled each time so posted
		// results can show the dialog.
		for (int n = 0; n < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; n++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		// Still null if no dialog appeared in time.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void langsamerDownloadSperrtNichtUndKalenderOhneUnterstrichErscheint() throws Exception {
		File data = tmp.newFolder();
		// The export served here holds a single empty calendar named Familie.ics.
		new File(data, "kalender").mkdir();
		Files.write(new File(data, "kalender/Familie.ics").toPath(), "BEGIN:VCALENDAR\nEND:VCALENDAR\n".getBytes());
		// Started again on the temporary folder, which replaces the default data for this test.
		StubServer.start(data);
		WebViewA a = Robolectric.buildActivity(WebViewA.class, new Intent(ctx, WebViewA.class).putExtra("email", "max.mustermann@example.de")).setup().get();
		try (Socket langsam = new Socket("127.0.0.1", 80)) { // der Server haengt an dieser Anfrage
			shadowOf((WebView) a.findViewById(R.id.webview)).getDownloadListener()
					.onDownloadStart("http://www.google.com/calendar/exporticalzip", "", "", "application/zip", 0);
			// No dialog exists while the socket is still open, so the download listener has
			// already returned at this point.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		// Once the socket closes, the choice dialog appears and lists the one calendar file.
		assertEquals("Familie.ics", String.valueOf(warteAufDialog().getListView().getAdapter().getItem(0)));
	}

	@Test
	public void kalenderZipWirdGeladenUndImportiert() throws Exception {
		WebViewA a = Robolectric.buildActivity(WebViewA.class,
				new Intent(ctx, WebViewA.class).putExtra("email", "max.mustermann@example.de")).setup().get();
		// die Seite meldet den Download des Kalender-Exports
		shadowOf((WebView) a.findViewById(R.id.webview)).getDownloadListener()
				.onDownloadStart("http://www.google.com/calendar/exporticalzip", "", "", "application/zip", 0);
		AlertDialog wahl = warteAufDialog();
		// die Kalender des Zips zur Auswahl: der eine wird importiert
		shadowOf(wahl).clickOnItem(0);
		// Confirms the choice, and idling runs the work this posts to the main looper.
		wahl.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ArrayList<Events> list = null;
		// Polls up to about 10 s until two events are present; if they never appear, the list
		// stays short and list.get(1) fails.
		for (int n = 0; n < 100 && (list == null || list.size() < 2); n++) {
			Thread.sleep(100);
			list = JCalendar.readEvents(ctx, calId, 0, true);
		}
		// Both events must appear in this order in the list returned for calId.
		assertEquals("Urlaub", list.get(0).title);
		assertEquals("Lehrgang", list.get(1).title);
	}
}
