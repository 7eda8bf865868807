/*
 * Scans the app's files directory for files ending in ".gui" and reads the version, type, formular
 * and stand attributes of each document's root element into one XMLGUI record per file. A file is
 * listed only if it parses and carries all four attributes.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

public class XMLGUI {
	/**
	 * Filled from the root attributes, matched case-insensitively, plus the bare file name.
	 */
	public String version, type, formular, stand, filename;

	/**
	 * Returns null, not an empty list, when the directory cannot be listed or no file qualifies,
	 * so callers must check for null. For F.gui with root attributes version, type, formular and
	 * stand, one record with filename "F.gui" is returned.
	 */
	public static ArrayList<XMLGUI> getGUIFileinfos(final Context ctx) {
		ArrayList<XMLGUI> result = null;
		final File[] filesdir = ctx.getFilesDir().listFiles();
		if (filesdir != null) {
			for (int m = 0; m < filesdir.length; m++) {
				if (filesdir[m].getName().endsWith(".gui")) {
					final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					Document doc = null;
					try {
						final DocumentBuilder db = dbf.newDocumentBuilder();
						// A file that fails to parse leaves doc null and is skipped silently.
						doc = db.parse(filesdir[m]);
					} catch (final Exception e) {
					}
					if (doc != null && doc.getDocumentElement() != null) {
						final NamedNodeMap rootattr = doc.getDocumentElement().getAttributes();
						if (rootattr != null) {
							final XMLGUI info = new XMLGUI();
							info.filename = filesdir[m].getName();
							for (int i = 0; i < rootattr.getLength(); i++) {
								final String aname = rootattr.item(i).getNodeName().trim();
								final String aval = rootattr.item(i).getNodeValue().trim();
								if (aname.equalsIgnoreCase("version")) {
									info.version = aval;
								} else if (aname.equalsIgnoreCase("type")) {
									info.type = aval;
								} else if (aname.equalsIgnoreCase("formular")) {
									info.formular = aval;
								} else if (aname.equalsIgnoreCase("stand")) {
									info.stand = aval;
								}
							}
							// filename is always set by now, so only the four attributes decide
							// whether a record is kept.
							if (info.filename != null && info.formular != null && info.stand != null
									&& info.type != null && info.version != null) {
								if (result == null)
									result = new ArrayList<XMLGUI>();
								result.add(info);
							}
						}
					}
				}
			}
			return result;
		}	return null;
	}
}
