package de.zalrevex.dienstplanapp.logik.storage.preferences;

/**
 * Vorlage eines eigenen Dienstes / Termins (Einstellung "eigenediensteliste").
 * von und bis sind Uhrzeiten als HMM/HHMM-Ziffern, color ist "#RRGGBB".
 */
public class JEigenTermin {
	public String name;
	public String von;
	public String bis;
	public boolean dienstlich;
	public String color;
}
