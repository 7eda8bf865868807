// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.logik.storage.export;

public class MyContentValues {
	public String getKey() {
		return null;
	}
	public String getVal() {
		return null;
	}
	public String[] getValArray() {
		return null;
	}
	public boolean isArray() {
		return false;
	}
}
