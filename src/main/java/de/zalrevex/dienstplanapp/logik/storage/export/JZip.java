package de.zalrevex.dienstplanapp.logik.storage.export;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive, each entry named after its file.
 */
public class JZip {

	/**
	 * An empty list gives an archive without entries. Returns false when a file cannot be read
	 * or the archive cannot be written.
	 */
	public static boolean zip(String[] files, String zipPath) {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipPath));
			byte[] buf = new byte[4096];
			for (int n = 0; n < files.length; n++) {
				File f = new File(files[n]);
				FileInputStream in = new FileInputStream(f);
				try {
					out.putNextEntry(new ZipEntry(f.getName()));
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				} finally {
					in.close();
				}
			}
			out.close();
			return true;
		} catch (IOException e) {
			Log.e("Dienstplaner", "JZip - zip " + e.getMessage());
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
					// schon zu
				}
			}
			return false;
		}
	}
}
