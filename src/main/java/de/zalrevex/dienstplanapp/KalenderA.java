package de.zalrevex.dienstplanapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.zalrevex.dienstplanapp.guielements.EditTerminA;
import de.zalrevex.dienstplanapp.guielements.MonatsplanungA;
import de.zalrevex.dienstplanapp.guielements.WidgetDialogA;
import de.zalrevex.dienstplanapp.guielements.adapter.KalenderAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.KalenderListAdapter;
import de.zalrevex.dienstplanapp.guielements.adapter.MyTerminListItem;
import de.zalrevex.dienstplanapp.guielements.adapter.TermineAdapter;
import de.zalrevex.dienstplanapp.logik.dienstplan.JDienststelle;
import de.zalrevex.dienstplanapp.logik.storage.preferences.JEigenTermin;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Tab "Termine": der Monat mit Diensten, Terminen, Überstunden und Geburtstagen als Raster
 * (KalenderAdapter) oder als Liste je Tag (KalenderListAdapter), dazu die Liste der kommenden
 * Termine (TermineAdapter). Ein Tag öffnet den Tagesdialog, langes Drücken die Monatsplanung.
 */
public class KalenderA extends Activity {
	private static final int[] MONATE = { R.string.cal_jan, R.string.cal_feb, R.string.cal_mar, R.string.cal_apr,
			R.string.cal_mai, R.string.cal_jun, R.string.cal_jul, R.string.cal_aug, R.string.cal_sep,
			R.string.cal_okt, R.string.cal_nov, R.string.cal_dez };

	private GridView grid;
	private ListView liste;
	private TextView txtMonat;
	private RadioButton radioListe;
	private RadioButton radioTermine;
	private KalenderAdapter adapter = null;
	private KalenderListAdapter listadapter = null;
	// der Erste des gezeigten Monats
	private final GregorianCalendar mMonat = new GregorianCalendar(TimeZone.getDefault());

	/**
	 * True, wenn title (ohne Groß-/Kleinschreibung) eine eigene Terminart ist, die als dienstlich
	 * markiert ist.
	 */
	public static boolean isTerminArtDienstlich(String title, Context ctx) {
		ArrayList<JEigenTermin> list = MyPreferences.getEigeneTermineList(ctx);
		if (title != null && list != null) {
			for (int n = 0; n < list.size(); n++) {
				if (list.get(n).dienstlich && title.equalsIgnoreCase(list.get(n).name)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kalender);
		grid = (GridView) findViewById(R.id.kalgrid);
		liste = (ListView) findViewById(R.id.kalliste);
		txtMonat = (TextView) findViewById(R.id.kalmonth);
		radioListe = (RadioButton) findViewById(R.id.radioKalListe);
		radioTermine = (RadioButton) findViewById(R.id.radioKalTermine);
		mMonat.setTimeInMillis(ersterDesMonats(System.currentTimeMillis()));

		findViewById(R.id.kalbefore).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMonat.add(GregorianCalendar.MONTH, -1);
				refresh();
			}
		});
		findViewById(R.id.kalnext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMonat.add(GregorianCalendar.MONTH, 1);
				refresh();
			}
		});
		View.OnClickListener ansicht = new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		};
		findViewById(R.id.radioKalMonat).setOnClickListener(ansicht);
		radioListe.setOnClickListener(ansicht);
		radioTermine.setOnClickListener(ansicht);

		// In der Terminliste öffnet ein Termin die Bearbeitung.
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getItemAtPosition(position) instanceof MyTerminListItem) {
					MyTerminListItem itm = (MyTerminListItem) parent.getItemAtPosition(position);
					Intent i = new Intent(KalenderA.this, EditTerminA.class);
					i.putExtra("ID_Event", itm.getEventID());
					i.putExtra("ID_Calendar", itm.getCalendarID());
					i.putExtra("FROM", "KALENDERVIEW");
					startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		JDienststelle dst = MyPreferences.getDienststelle(this);
		txtMonat.setText(getString(MONATE[mMonat.get(GregorianCalendar.MONTH)]) + " "
				+ mMonat.get(GregorianCalendar.YEAR));
		boolean alsListe = radioListe.isChecked() || radioTermine.isChecked();
		grid.setVisibility(alsListe ? View.GONE : View.VISIBLE);
		liste.setVisibility(alsListe ? View.VISIBLE : View.GONE);
		if (radioTermine.isChecked()) {
			// 2: ohne Filter, alle kommenden Termine
			liste.setAdapter(new TermineAdapter(this, 2, ""));
			return;
		}
		try {
			if (radioListe.isChecked()) {
				if (listadapter == null) {
					listadapter = new KalenderListAdapter(this, dst, mMonat.getTimeInMillis(), DienstplanerMain.getBDayList(), this);
				}
				listadapter.refresh(mMonat.getTimeInMillis(), dst);
				if (liste.getAdapter() != listadapter) {
					liste.setAdapter(listadapter);
				}
			} else {
				if (adapter == null) {
					adapter = new KalenderAdapter(this, dst, mMonat.getTimeInMillis(), 0, DienstplanerMain.getBDayList(), this);
					grid.setAdapter(adapter);
				}
				adapter.refresh(mMonat.getTimeInMillis(), dst, 0);
			}
		} catch (Exception e) {
			// ohne Starttag hat die Dienststelle keine Phasen: den legt der Dienstplan fest (MatrixA)
			Toast.makeText(this, getString(R.string.toast_error_dplan1u), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Ein angetippter Tag: der Tagesdialog mit Terminen, Überstunden und Geburtstagen (Monat 0-basiert).
	 */
	public void showDay(long time) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		Intent i = new Intent(this, WidgetDialogA.class);
		i.putExtra("DAY", String.valueOf(cal.get(GregorianCalendar.DAY_OF_MONTH)));
		i.putExtra("MONTH", String.valueOf(cal.get(GregorianCalendar.MONTH)));
		i.putExtra("YEAR", String.valueOf(cal.get(GregorianCalendar.YEAR)));
		startActivity(i);
	}

	/**
	 * Monatsplanung für den Monat des Tages.
	 */
	public void planMonth(long time) {
		startActivity(new Intent(this, MonatsplanungA.class).putExtra("TIME", ersterDesMonats(time)));
	}

	/**
	 * Der Erste des Monats von time, als TIME für MonatsplanungA.
	 */
	public static long ersterDesMonats(long time) {
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}
}
