package de.zalrevex.dienstplanapp.logik.dienstplan;

import android.content.Context;

import java.io.File;

/**
 * Eine Dienststelle (Gruppe) eines Dienstplans: Eintrag dienststelle/itm der Plandatei.
 * Der Starttag ist die Position im Zyklus (0 .. Länge-1) oder -1, wenn er nicht festgelegt ist.
 */
public class JDienststelle {

	private String name = null;
	private String addr = null;
	private int startTag = -1;
	private String file = null;
	private String type = null;
	private JDienstplan plan = null;

	/**
	 * Liefert den Namen der Standard-Dienststelle: die erste Dienststelle aus standard.xml, oder null.
	 */
	public static String getStdDienststelle(Context ctx) {
		JDienstplan plan = JDienstplan.lade(ctx, new File(ctx.getFilesDir(), "standard.xml"));
		if (plan == null || plan.getDienststellen().size() == 0) {
			return null;
		}
		return plan.getDienststellen().get(0).getDienststellenName();
	}

	public String getDienststellenName() {
		return name;
	}

	public void setDienststellenName(String name) {
		this.name = name;
	}

	public String getDienststellenAddr() {
		return addr;
	}

	public void setDienststellenAddr(String addr) {
		this.addr = addr;
	}

	public int getStartTag() {
		return startTag;
	}

	public void setStartTagForEIGEN(int startTag) {
		this.startTag = startTag;
	}

	/**
	 * @return	Dateiname der Plandatei im Files-Verzeichnis
	 */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JDienstplan getPlan() {
		return plan;
	}

	void setPlan(JDienstplan plan) {
		this.plan = plan;
	}

	/**
	 * Kopie, damit Änderungen (z.B. der Starttag aus "dienstgruppen") den geladenen Plan nicht verändern.
	 */
	JDienststelle kopie() {
		JDienststelle tmp = new JDienststelle();
		tmp.name = name;
		tmp.addr = addr;
		tmp.startTag = startTag;
		tmp.file = file;
		tmp.type = type;
		tmp.plan = plan;
		return tmp;
	}
}
