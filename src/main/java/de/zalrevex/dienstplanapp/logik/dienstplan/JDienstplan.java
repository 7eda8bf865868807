package de.zalrevex.dienstplanapp.logik.dienstplan;

import android.content.Context;
import android.util.Log;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ein Dienstplan aus einer Plandatei (Format von JCreateDplanA.saveToXml):
 * Phasen, Wochen (mo..so) und Dienststellen.
 *
 * Zyklus: Wochen x 7 Tage, Position % 7 == 0 ist ein Montag. Gezählt wird in Kalendertagen ab dem Montag
 * am oder vor dem 1.1. des Startjahres (Attribut start); der Starttag der Dienststelle verschiebt den Zyklus.
 * Mit Schichtsprung (sdate) beginnt der Zyklus jedes Jahr ab dem Sprungdatum wieder wie im Startjahr.
 */
public class JDienstplan {

	private static final long TAG = 24L * 60 * 60 * 1000;

	/** geladene Pläne je Datei, gültig solange der Dateiinhalt gleich ist */
	private static final HashMap<String, Eintrag> CACHE = new HashMap<String, Eintrag>();

	private static class Eintrag {
		byte[] daten;
		JDienstplan plan;
	}

	private String datei = null;
	private String key = null;
	private int start = -1;
	private long schichtsprung = -1;
	private ArrayList<String> dplan = new ArrayList<String>();
	private ArrayList<Define_Phase> matrix = new ArrayList<Define_Phase>();
	private ArrayList<JDienststelle> dienststellen = new ArrayList<JDienststelle>();

	/**
	 * Liefert den Plan einer Datei, aus dem Cache, solange sich ihr Inhalt nicht geändert hat.
	 *
	 * @return	der Plan oder null, wenn die Datei fehlt oder nicht lesbar ist
	 */
	static JDienstplan lade(Context ctx, File f) {
		byte[] daten = leseDatei(ctx, f);
		synchronized (CACHE) {
			if (daten == null) {
				CACHE.remove(f.getAbsolutePath());
				return null;
			}
			Eintrag e = CACHE.get(f.getAbsolutePath());
			if (e != null && Arrays.equals(e.daten, daten)) {
				return e.plan;
			}
		}
		Eintrag e = new Eintrag();
		e.daten = daten;
		e.plan = new JDienstplan();
		if (!e.plan.lese(ctx, daten, f)) {
			e.plan = null;
		}
		synchronized (CACHE) {
			CACHE.put(f.getAbsolutePath(), e);
		}
		return e.plan;
	}

	/**
	 * Lädt die Plandatei neu in dieses Objekt.
	 *
	 * @param path	absoluter Pfad der Plandatei
	 */
	public void load(Context ctx, String path) {
		File f = new File(path);
		byte[] daten = leseDatei(ctx, f);
		if (daten != null) {
			lese(ctx, daten, f);
		}
	}

	/**
	 * Speichert den Starttag einer Dienststelle (dienststelle/itm@start) in der Plandatei.
	 */
	public void setStartTag(String dstName, int startTag, Context ctx) {
		OutputStream out = null;
		try {
			Document doc = neuerParser().parse(new File(datei));
			Element root = doc.getDocumentElement();
			// der Starttag gilt zum Startjahr, darum dieses mitspeichern, falls es fehlt
			if (findeAttribut(root, "start") == null) {
				root.setAttribute("start", String.valueOf(getStart()));
			}
			NodeList children = root.getChildNodes();
			for (int o = 0; o < children.getLength(); o++) {
				if (children.item(o).getNodeName().trim().equalsIgnoreCase("dienststelle")) {
					NodeList items = children.item(o).getChildNodes();
					for (int i = 0; i < items.getLength(); i++) {
						Node itm = items.item(i);
						if (itm.getNodeName().trim().equalsIgnoreCase("itm")) {
							Node name = findeAttribut(itm, "name");
							if (name != null && name.getNodeValue().trim().equalsIgnoreCase(dstName.trim())) {
								Node st = findeAttribut(itm, "start");
								if (st != null) {
									st.setNodeValue(String.valueOf(startTag));
								} else {
									((Element) itm).setAttribute("start", String.valueOf(startTag));
								}
							}
						}
					}
				}
			}
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			out = new FileOutputStream(datei);
			tf.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			Log.e(ctx.getString(R.string.app_name), "JDienstplan - setStartTag " + e.getMessage());
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(ctx.getString(R.string.app_name), "JDienstplan - setStartTag " + e.getMessage());
			}
		}
	}

	/**
	 * @return	eine Phase je Tag des Zyklus, mit posInDplan = Index
	 */
	public synchronized ArrayList<Define_Phase> getDienstplanMatrix() {
		return matrix;
	}

	/**
	 * @return	die Phasennamen je Tag des Zyklus (Wochen x 7)
	 */
	public synchronized ArrayList<String> getDplan() {
		return dplan;
	}

	/**
	 * @return	das Startjahr des Plans
	 */
	public synchronized int getStart() {
		return start;
	}

	public synchronized void setSchichtsprungdate(long millis) {
		schichtsprung = millis;
	}

	/**
	 * @return	true, wenn der Plan nur für den Schlüssel des Nutzers gilt (nicht für alle)
	 */
	public synchronized boolean isSecured() {
		return key != null && !key.equalsIgnoreCase(DienstplanerMain.getKeyForMail("ALL")) && !key.equalsIgnoreCase("ALL");
	}

	/**
	 * Position eines Datums im Zyklus.
	 *
	 * @param startJahr		Jahr, ab dessen 1.1. (Montag davor) gezählt wird
	 * @param starttag		Starttag der Dienststelle, -1 zählt wie 0
	 * @param month0		Monat 0 - 11
	 * @return				0 .. Länge-1
	 */
	public synchronized int getTagImZyklus(int startJahr, int starttag, int day, int month0, int year) {
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(year, month0, day);
		long tag = utc.getTimeInMillis() / TAG;
		int jahr = utc.get(Calendar.YEAR);

		long ref = montag(tag(startJahr, 0, 1));
		long tage = tag - ref;
		if (schichtsprung != -1) {
			GregorianCalendar s = new GregorianCalendar(TimeZone.getDefault());
			s.setTimeInMillis(schichtsprung);
			int sm = s.get(Calendar.MONTH);
			int sd = s.get(Calendar.DAY_OF_MONTH);
			long s0 = tag(s.get(Calendar.YEAR), sm, sd);
			if (tag >= s0) {
				// ab dem letzten Sprungdatum weiter wie ab dem ersten
				long sj = tag(jahr, sm, sd);
				if (tag < sj) {
					sj = tag(jahr - 1, sm, sd);
				}
				tage = (montag(s0) - ref) + (tag - montag(sj));
			}
		}
		if (starttag > 0) {
			tage += starttag;
		}
		int len = dplan.size();
		return (int) (((tage % len) + len) % len);
	}

	synchronized String getKey() {
		return key;
	}

	synchronized ArrayList<JDienststelle> getDienststellen() {
		return dienststellen;
	}

	@Override
	public synchronized String toString() {
		return "JDienstplan [datei=" + datei + ", start=" + start + ", schichtsprung=" + schichtsprung + ", laenge=" + dplan.size()
				+ ", phasen=" + matrix.size() + ", dplan=" + dplan + "]";
	}

	/** Tag seit 1.1.1970 */
	private static long tag(int year, int month0, int day) {
		GregorianCalendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(year, month0, day);
		return utc.getTimeInMillis() / TAG;
	}

	/** Montag am oder vor dem Tag (1.1.1970 war ein Donnerstag) */
	private static long montag(long tag) {
		return tag - (((tag + 3) % 7) + 7) % 7;
	}

	private static Node findeAttribut(Node node, String name) {
		NamedNodeMap attr = node.getAttributes();
		for (int p = 0; attr != null && p < attr.getLength(); p++) {
			if (attr.item(p).getNodeName().trim().equalsIgnoreCase(name)) {
				return attr.item(p);
			}
		}
		return null;
	}

	private static DocumentBuilder neuerParser() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// externe Entitäten nicht auflösen
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// Parser unterstützt diese Features nicht
		}
		return dbf.newDocumentBuilder();
	}

	private static byte[] leseDatei(Context ctx, File f) {
		if (!f.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(f);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bout.write(buf, 0, n);
			}
			return bout.toByteArray();
		} catch (IOException e) {
			Log.e(ctx.getString(R.string.app_name), "JDienstplan - leseDatei " + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Log.e(ctx.getString(R.string.app_name), "JDienstplan - leseDatei " + e.getMessage());
			}
		}
	}

	/**
	 * Liest eine Plandatei wie JCreateDplanA.loadData: Namen der Wurzelattribute, von dienststelle und
	 * ihren itm ohne Groß-/Kleinschreibung, sonst genau.
	 */
	private boolean lese(Context ctx, byte[] daten, File f) {
		try {
			Element root = neuerParser().parse(new ByteArrayInputStream(daten)).getDocumentElement();

			String nkey = null;
			String type = null;
			String sdate = null;
			int nstart = -1;
			ArrayList<JDienststelle> ndst = new ArrayList<JDienststelle>();

			// altes Format: eine Dienststelle als Wurzelattribute
			JDienststelle alt = new JDienststelle();
			NamedNodeMap attr = root.getAttributes();
			for (int m = 0; m < attr.getLength(); m++) {
				String name = attr.item(m).getNodeName();
				String wert = attr.item(m).getNodeValue().trim();
				if (name.equalsIgnoreCase("dienststelle")) {
					alt.setDienststellenName(wert);
				} else if (name.equalsIgnoreCase("adresse")) {
					alt.setDienststellenAddr(wert);
				} else if (name.equalsIgnoreCase("start")) {
					nstart = Integer.parseInt(wert);
				} else if (name.equalsIgnoreCase("type")) {
					type = wert;
				} else if (name.equalsIgnoreCase("sdate")) {
					sdate = wert;
				} else if (name.equalsIgnoreCase("key")) {
					nkey = wert;
				}
			}
			if (nstart == -1) {
				// wie saveToXml: ohne Startjahr gilt das aktuelle Jahr
				nstart = new GregorianCalendar(TimeZone.getDefault()).get(Calendar.YEAR);
			}
			if (alt.getDienststellenName() != null && alt.getDienststellenName().length() > 0
					&& alt.getDienststellenAddr() != null && alt.getDienststellenAddr().length() > 0) {
				ndst.add(alt);
			}

			HashMap<String, Define_Phase> phasen = new HashMap<String, Define_Phase>();
			ArrayList<String> ndplan = new ArrayList<String>();
			String[] tage = {"mo", "di", "mi", "do", "fr", "sa", "so"};

			NodeList children = root.getChildNodes();
			for (int o = 0; o < children.getLength(); o++) {
				NodeList items = children.item(o).getChildNodes();
				String element = children.item(o).getNodeName();

				for (int i = 0; i < items.getLength(); i++) {
					Node itm = items.item(i);

					if (element.equals("phasen") && itm.getNodeName().equals("itm")) {
						Node name = itm.getAttributes().getNamedItem("name");
						Node beginn = itm.getAttributes().getNamedItem("beginn");
						Node ende = itm.getAttributes().getNamedItem("ende");
						if (name != null && beginn != null && ende != null && !phasen.containsKey(name.getNodeValue().trim())) {
							Define_Phase ph = new Define_Phase();
							ph.name = name.getNodeValue().trim();
							ph.begin = Integer.parseInt(beginn.getNodeValue().trim());
							ph.ende = Integer.parseInt(ende.getNodeValue().trim());
							phasen.put(ph.name, ph);
						}
					} else if (element.trim().equalsIgnoreCase("dienststelle") && itm.getNodeName().trim().equalsIgnoreCase("itm")) {
						JDienststelle dst = new JDienststelle();
						Node name = findeAttribut(itm, "name");
						Node addr = findeAttribut(itm, "addr");
						Node st = findeAttribut(itm, "start");
						if (name != null) {
							dst.setDienststellenName(name.getNodeValue().trim());
						}
						if (addr != null) {
							dst.setDienststellenAddr(addr.getNodeValue().trim());
						}
						if (st != null) {
							dst.setStartTagForEIGEN(Integer.parseInt(st.getNodeValue().trim()));
						}
						ndst.add(dst);
					} else if (element.equals("plan") && itm.getNodeName().equals("woche")) {
						ArrayList<String> woche = new ArrayList<String>();
						for (int t = 0; t < tage.length; t++) {
							Node tag = itm.getAttributes().getNamedItem(tage[t]);
							if (tag != null) {
								woche.add(tag.getNodeValue().trim());
							}
						}
						if (woche.size() == 7) {
							ndplan.addAll(woche);
						}
					}
				}
			}

			// je Tag eine eigene Phase; bei einem unbekannten Namen endet die Matrix dort
			ArrayList<Define_Phase> nmatrix = new ArrayList<Define_Phase>();
			for (int n = 0; n < ndplan.size(); n++) {
				Define_Phase ph = phasen.get(ndplan.get(n));
				if (ph == null) {
					break;
				}
				Define_Phase tmp = new Define_Phase();
				tmp.name = ph.name;
				tmp.begin = ph.begin;
				tmp.ende = ph.ende;
				tmp.posInDplan = n;
				nmatrix.add(tmp);
			}

			long nsprung = -1;
			if (sdate != null) {
				// "TT.MM" im Startjahr
				String[] arr = sdate.split("\\.");
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
				cal.clear();
				cal.set(nstart, Integer.parseInt(arr[1].trim()) - 1, Integer.parseInt(arr[0].trim()));
				nsprung = cal.getTimeInMillis();
			}

			for (int n = 0; n < ndst.size(); n++) {
				ndst.get(n).setFile(f.getName());
				ndst.get(n).setType(type);
				ndst.get(n).setPlan(this);
			}

			synchronized (this) {
				datei = f.getAbsolutePath();
				key = nkey;
				start = nstart;
				schichtsprung = nsprung;
				dplan = ndplan;
				matrix = nmatrix;
				dienststellen = ndst;
			}
			return true;
		} catch (Exception e) {
			Log.e(ctx.getString(R.string.app_name), "JDienstplan - lese " + f.getName() + " " + e.getMessage());
			return false;
		}
	}
}
