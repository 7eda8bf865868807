package de.zalrevex.dienstplanapp.logik.storage.preferences;

/**
 * Veränderbarer int, z.B. für anonyme Listener; -1 heißt "nichts ausgewählt".
 */
public class MyInt {
	private int wert = -1;

	public int getInteger() {
		return wert;
	}

	public void setInteger(int wert) {
		this.wert = wert;
	}
}
