package de.zalrevex.dienstplanapp.logik.storage.export;

/**
 * One field of a PDF form for the FDF export (JExport.exportWegstrecke): the field name and
 * either one value or, for the trip columns, one value per row.
 */
public class MyContentValues {
	private String key;
	private String val;
	private String[] valArray;

	public MyContentValues(String key, String val) {
		this.key = key;
		this.val = val;
	}

	public MyContentValues(String key, String[] valArray) {
		this.key = key;
		this.valArray = valArray;
	}

	public String getKey() {
		return key;
	}

	public String getVal() {
		return val;
	}

	public String[] getValArray() {
		return valArray;
	}

	public boolean isArray() {
		return valArray != null;
	}
}
