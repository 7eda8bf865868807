package de.zalrevex.dienstplanapp.logik.dienstplan;

import android.content.Context;

import de.zalrevex.dienstplanapp.DienstplanerMain;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Dienstplan-Logik: findet die Dienststellen in den Plandateien des Files-Verzeichnisses und berechnet
 * die Phasen der aktuellen Dienststelle (Zyklus siehe JDienstplan).
 */
public class JDplanLogik {

	private Context mCtx;
	private JDienststelle mAktDienststelle = null;

	/**
	 * Ohne Dienststelle; erst setDienststelle wählt eine aus.
	 */
	public JDplanLogik(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Mit der übergebenen Dienststelle, so wie sie ist (auch mit geändertem Starttag), oder null.
	 */
	public JDplanLogik(Context ctx, JDienststelle dst) {
		mCtx = ctx;
		mAktDienststelle = dst;
	}

	/**
	 * Sucht die Dienststelle (ohne Groß-/Kleinschreibung) in allen Plandateien und macht sie aktuell.
	 *
	 * @return	true, wenn sie gefunden wurde, sonst false (dann ist keine Dienststelle aktuell)
	 */
	public boolean setDienststelle(String name) {
		mAktDienststelle = null;
		if (name == null) {
			return false;
		}
		ArrayList<JDienststelle> list = getAllDienststellen(mCtx);
		for (int n = 0; n < list.size(); n++) {
			if (list.get(n).getDienststellenName() != null && list.get(n).getDienststellenName().trim().equalsIgnoreCase(name.trim())) {
				mAktDienststelle = list.get(n);
				return true;
			}
		}
		return false;
	}

	public void setDienststelle(JDienststelle dst) {
		mAktDienststelle = dst;
	}

	public JDienststelle getAktDienststelle() {
		return mAktDienststelle;
	}

	/**
	 * Alle Dienststellen aller erlaubten Plandateien; test.xml (ein gerade bearbeiteter Plan) zuerst,
	 * dann die Dateien nach Namen.
	 * Erlaubt ist eine Datei wie in JCreateDplanA.loadData: ihr key ist der des Nutzers oder der für alle;
	 * ohne key nur standard.xml und eigen_*.
	 *
	 * @return	die Liste, leer wenn es keine gibt
	 */
	public ArrayList<JDienststelle> getAllDienststellen(Context ctx) {
		ArrayList<JDienststelle> result = new ArrayList<JDienststelle>();
		File dir = ctx.getFilesDir();
		String[] dateien = dir.list();
		if (dateien == null) {
			return result;
		}
		Arrays.sort(dateien);
		ArrayList<String> namen = new ArrayList<String>(Arrays.asList(dateien));
		if (namen.remove("test.xml")) {
			namen.add(0, "test.xml");
		}

		String rkey = DienstplanerMain.readKeyFromFile(ctx);
		String allkey = DienstplanerMain.getKeyForMail("ALL");

		for (int n = 0; n < namen.size(); n++) {
			String datei = namen.get(n);
			if (!datei.toLowerCase().endsWith(".xml")) {
				continue;
			}
			JDienstplan plan = JDienstplan.lade(ctx, new File(dir, datei));
			if (plan == null) {
				continue;
			}
			String key = plan.getKey();
			boolean allow;
			if (key != null) {
				allow = (rkey != null && rkey.equalsIgnoreCase(key)) || key.equalsIgnoreCase(allkey) || key.equalsIgnoreCase("ALL");
			} else {
				allow = datei.toLowerCase().endsWith("standard.xml") || datei.toLowerCase().startsWith("eigen_");
			}
			if (allow) {
				ArrayList<JDienststelle> dienststellen = plan.getDienststellen();
				for (int m = 0; m < dienststellen.size(); m++) {
					result.add(dienststellen.get(m).kopie());
				}
			}
		}
		return result;
	}

	/**
	 * Liest alle Plandateien in den Cache.
	 */
	public void loadAll() {
		getAllDienststellen(mCtx);
	}

	public String getStdDienststelle(Context ctx) {
		return JDienststelle.getStdDienststelle(ctx);
	}

	/**
	 * @param month0	Monat 0 - 11
	 * @return			die Phase der aktuellen Dienststelle an diesem Tag (Eintrag der Dienstplan-Matrix),
	 * 					oder null ohne Dienstplan oder ohne Starttag (dann fragt MatrixA nach dem Starttag)
	 */
	public Define_Phase getPhaseOfDate(int day, int month0, int year) {
		JDienstplan plan = getActiveDienstplan();
		if (plan == null || plan.getDplan().size() == 0 || mAktDienststelle.getStartTag() == -1) {
			return null;
		}
		int pos = plan.getTagImZyklus(plan.getStart(), mAktDienststelle.getStartTag(), day, month0, year);
		ArrayList<Define_Phase> matrix = plan.getDienstplanMatrix();
		return pos < matrix.size() ? matrix.get(pos) : null;
	}

	/**
	 * @return	die Phasen vom 1.1. bis 31.12., Index = Tag im Jahr - 1
	 */
	public ArrayList<Define_Phase> getJahr(int year) {
		ArrayList<Define_Phase> result = new ArrayList<Define_Phase>();
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, Calendar.JANUARY, 1);
		while (cal.get(Calendar.YEAR) == year) {
			Define_Phase ph = getPhaseOfDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), year);
			if (ph == null) {
				break;
			}
			result.add(ph);
			cal.add(Calendar.DATE, 1);
		}
		return result;
	}

	/**
	 * @return	die Länge des Zyklus in Tagen (Wochen x 7), 0 ohne Dienstplan
	 */
	public int getDienstplanLaenge() {
		JDienstplan plan = getActiveDienstplan();
		return plan == null ? 0 : plan.getDplan().size();
	}

	public JDienstplan getActiveDienstplan() {
		return mAktDienststelle == null ? null : mAktDienststelle.getPlan();
	}

	public Define_Phase getNextPhase() {
		return getNextPhase(System.currentTimeMillis());
	}

	/**
	 * Der nächste Dienst (nicht frei), der nach time beginnt; auch heute.
	 *
	 * @return	der Eintrag der Dienstplan-Matrix, oder null ohne Dienstplan oder ohne Dienst
	 */
	public Define_Phase getNextPhase(long time) {
		int len = getDienstplanLaenge();
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.setTimeInMillis(time);
		for (int n = 0; n <= len; n++) {
			Define_Phase ph = getPhaseOfDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
			if (ph == null) {
				return null;
			}
			if (ph.begin != 0 || ph.ende != 0) {
				GregorianCalendar beginn = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), ph.begin / 100, ph.begin % 100);
				if (beginn.getTimeInMillis() > time) {
					return ph;
				}
			}
			cal.add(Calendar.DATE, 1);
		}
		return null;
	}
}
