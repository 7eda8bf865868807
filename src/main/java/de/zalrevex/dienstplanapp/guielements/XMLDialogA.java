/*
 * Builds a settings screen at runtime from the XML file "<formular>.gui" in the app's files
 * directory, named by the "formular" extra, and hands the entered values back as result extras.
 * onCreate calls createPreferenceHierarchy, which walks the document's top-level children. It
 * passes PreferenceCategory elements to addCat and all others to addElement, and those two recurse
 * into nested categories. Only EditTextPreference and ListPreference become widgets, and each
 * keeps its current value in its summary. The save menu item copies key and summary pairs into the
 * result. Cancel, a missing formular, or any parsing error finishes without RESULT_OK.
 */
package de.zalrevex.dienstplanapp.guielements;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import de.zalrevex.dienstplanapp.DienstplanerMain;
import de.zalrevex.dienstplanapp.R;
import de.zalrevex.dienstplanapp.logik.storage.preferences.MyPreferences;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XMLDialogA extends PreferenceActivity {
	protected Context ctx = null;
	/**
	 * Shared by createPreferenceHierarchy, addCat, which attaches every category here, and the
	 * save action, which walks it.
	 */
	private PreferenceScreen root = null;

	/**
	 * Same orientation handling as the widget dialog; an unmatched preference value leaves the
	 * orientation as it is.
	 */
	public void onResume() {
		super.onResume();
		if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_sensor))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_landscape))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (MyPreferences.getRotation(this).equals(
				getString(R.string.rotation_portrait))) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Parse errors are thrown to onCreate. The header category appears only when both formular and
	 * stand are present; it has no key, so saving skips it.
	 */
	public PreferenceScreen createPreferenceHierarchy(final Bundle extras)
			throws Exception {
		root = getPreferenceManager().createPreferenceScreen(this);
		String formular = null;
		if (extras != null)
		{
			formular = getIntent().getExtras().getString("formular");
			final String stand = getIntent().getExtras().getString("stand");
			if (formular != null && stand != null) {
				final PreferenceCategory header = new PreferenceCategory(this);
				header.setTitle(formular + " (Stand: " + stand + ")");
				root.addPreference(header);
			}
		}
		if (formular != null) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			// With formular "X", this reads files/X.gui; if the file is missing, parse throws.
			final Document doc = db.parse(new File(getFilesDir(), formular + ".gui"));
			if (doc != null && doc.getDocumentElement().getChildNodes() != null) {
				for (int n = 0; n < doc.getDocumentElement().getChildNodes().getLength(); n++) {
					// Top-level categories match case-insensitively. Whitespace text nodes fall
					// through to addElement and come back null, because "#text" does not end in
					// "Preference".
					if (doc.getDocumentElement().getChildNodes().item(n).getNodeType() == Node.ELEMENT_NODE
							&& doc.getDocumentElement().getChildNodes().item(n).getNodeName()
									.equalsIgnoreCase("PreferenceCategory")) {
						addCat(doc.getDocumentElement().getChildNodes().item(n));
					} else {
						final Preference pref = addElement(doc.getDocumentElement().getChildNodes()
								.item(n));
						if (pref != null)
							root.addPreference(pref);
					}
				}
				return root;

			}
		}
		// Reached when no formular was given; onCreate then finishes with RESULT_CANCELED.
		return null;
	}

	/**
	 * Every category, nested ones included, is attached directly to root, so XML nesting becomes a
	 * flat run of categories. The key "PreferenceCategory" is the marker the save action uses to
	 * recognise categories.
	 */
	private void addCat(final Node xmlnode) {
		final PreferenceCategory cat = new PreferenceCategory(this);
		cat.setKey("PreferenceCategory");
		root.addPreference(cat);
		final NamedNodeMap rootattr = xmlnode.getAttributes();
		for (int n = 0; n < rootattr.getLength(); n++) {
			final String aname = rootattr.item(n).getNodeName().trim();
			final String aval = rootattr.item(n).getNodeValue().trim();
			// Only android:title is read from a category; other attributes are ignored.
			if (aname.equalsIgnoreCase("android:title")) {
				cat.setTitle(aval);
			}
		}
		if (xmlnode.getChildNodes() != null && xmlnode.getChildNodes().getLength() > 0) {
			for (int n = 0; n < xmlnode.getChildNodes().getLength(); n++) {
				if (xmlnode.getChildNodes().item(n).getNodeType() == Node.ELEMENT_NODE) {
					// Here a nested category must be spelled exactly "PreferenceCategory". That
					// name does not end in "Preference", so the two branches never overlap.
					if (xmlnode.getChildNodes().item(n).getNodeName().endsWith("Preference")) {
						final Preference pref = addElement(xmlnode.getChildNodes().item(n));
						if (pref != null)
							cat.addPreference(pref);
					} else if (xmlnode.getChildNodes().item(n).getNodeName()
							.equals("PreferenceCategory")) {
						addCat(xmlnode.getChildNodes().item(n));
					}
				}
			}
		}
	}

	/**
	 * Returns a widget only for EditTextPreference and ListPreference; any other name, such as
	 * CheckBoxPreference, yields null and is dropped by the caller.
	 */
	private Preference addElement(final Node xmlnode) {
		if (xmlnode.getNodeName().endsWith("Preference")) {
			String title = null;
			String key = null;
			String summary = null;
			final NamedNodeMap attr = xmlnode.getAttributes();
			for (int i = 0; i < attr.getLength(); i++) {
				final String aname = attr.item(i).getNodeName().trim();
				final String aval = attr.item(i).getNodeValue().trim();
				if (aname.equalsIgnoreCase("android:title")) {
					title = aval;
				} else if (aname.equalsIgnoreCase("android:key")) {
					key = aval;
				} else if (aname.equalsIgnoreCase("android:summary")) {
					summary = aval;
				}
			}
			if (xmlnode.getNodeName().equals("EditTextPreference")) {
				final EditTextPreference pref = new EditTextPreference(this);
				if (key != null)
					pref.setKey(key);
				if (summary != null) {
					pref.setSummary(summary);
				} else {
					// Without an XML summary, the value stored under the key in the default
					// SharedPreferences is shown. The summary is what saving reads.
					summary = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
					if (summary != null)
						pref.setSummary(summary);
				}
				if (title != null)
					pref.setTitle(title);
				// Copies each new value into the summary so the save action sees the latest entry;
				// returning true lets the preference store it.
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(final Preference preference,
							final Object newValue) {
						pref.setSummary((String) newValue);
						return true;
					}

				});
				return pref;
			}
			if (xmlnode.getNodeName().equals("ListPreference")) {
				final ListPreference pref = new ListPreference(this);
				if (key != null)
					pref.setKey(key);
				if (summary != null) {
					pref.setSummary(summary);
				} else {
					summary = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
					if (summary != null)
						pref.setSummary(summary);
				}
				if (title != null)
					pref.setTitle(title);
				// Each text node inside an <li> child becomes one entry.
				final ArrayList<String> listitems = new ArrayList<String>();
				for (int n = 0; n < xmlnode.getChildNodes().getLength(); n++) {
					if (xmlnode.getChildNodes().item(n).getNodeType() == Node.ELEMENT_NODE
							&& xmlnode.getChildNodes().item(n).getNodeName().equals("li")) {
						for (int i = 0; i < xmlnode.getChildNodes().item(n).getChildNodes().getLength(); i++) {
							// Text is not trimmed, and an <li> whose text is split by a child
							// element yields more than one entry.
							if (xmlnode.getChildNodes().item(n).getChildNodes().item(i).getNodeType() == Node.TEXT_NODE) {
								listitems.add(xmlnode.getChildNodes().item(n).getChildNodes().item(i)
										.getNodeValue());
							}
						}
					}
				}
				final CharSequence[] entries = listitems.toArray(new CharSequence[listitems.size()]);
				// entry values are the 1-based positions of the entries
				final CharSequence[] entryValues = new CharSequence[entries.length];
				// For <li>A</li><li>B</li>, the entries are A and B with values "1" and "2".
				for (int n = 0; n < entries.length; n++) {
					entryValues[n] = String.valueOf(n + 1);
				}
				pref.setEntries(entries);
				pref.setEntryValues(entryValues);
				pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(final Preference preference,
							final Object newValue) {
						// newValue is the entry value, not its text, so choosing B shows and saves
						// "2".
						pref.setSummary((String) newValue);
						return true;
					}

				});
				return pref;
			}
		}
		if (xmlnode.getNodeName().equals("PreferenceCategory")) {
			addCat(xmlnode);
			return null;
		}
		return null;
	}

	/**
	 * The action bar is hidden when DienstplanerMain.hasMenuButton returns true. Any exception
	 * while building, such as malformed XML, ends the activity with RESULT_CANCELED.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		if (DienstplanerMain.hasMenuButton(this)) {
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		}
		try {
			final PreferenceScreen root = createPreferenceHierarchy(getIntent().getExtras());
			if (root != null) {
				setPreferenceScreen(root);
			} else {
				final Intent i = new Intent();
				setResult(RESULT_CANCELED, i);
				finish();
			}
		} catch (final Exception e) {
			final Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// xmlmenu supplies the cancel and save items handled below.
		getMenuInflater().inflate(R.menu.xmlmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.cancelXml:
			// Leaves without calling setResult, so the caller gets the default RESULT_CANCELED.
			finish();
			break;
		// Every category hangs directly on root (see addCat), so this two-level walk reaches every
		// entry and nested categories can be skipped inside it. An entry is saved only with a key,
		// title and summary, e.g. key "k" and summary "abc" become the extra k="abc".
		case R.id.saveXml:
			final Intent i = new Intent();
			for (int m = 0; m < root.getPreferenceCount(); m++) {
				if (root.getPreference(m).getKey() != null
						&& root.getPreference(m).getKey().equals("PreferenceCategory")) {
					final PreferenceCategory cat = (PreferenceCategory) root.getPreference(m);
					for (int n = 0; n < cat.getPreferenceCount(); n++) {
						if (cat.getPreference(n).getKey() != null
								&& cat.getPreference(n).getKey().equals("PreferenceCategory")) {
						} else if (cat.getPreference(n).getKey() != null
								&& cat.getPreference(n).getSummary() != null
								&& cat.getPreference(n).getTitle() != null) {
							i.putExtra(cat.getPreference(n).getKey(), cat.getPreference(n).getSummary());
						}
					}
				} else if (root.getPreference(m).getKey() != null
						&& root.getPreference(m).getSummary() != null
						&& root.getPreference(m).getTitle() != null) {
					i.putExtra(root.getPreference(m).getKey(), root.getPreference(m).getSummary());
				}
			}
			setResult(RESULT_OK, i);
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
