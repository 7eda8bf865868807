// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.logik.storage.export;

public class JZip {
	public static void zip(String[] files, String zipPath) {
	}
}
