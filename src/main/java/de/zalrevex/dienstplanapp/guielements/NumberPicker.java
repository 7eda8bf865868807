package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Spinner for hours and minutes of an overtime entry (layout ueberstundendlg). The sign is kept
 * apart in its own spinner, so a negative stored value is shown by its amount.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrent(int current) {
		setValue(Math.abs(current));
	}

	public int getCurrent() {
		return getValue();
	}

	public void setRange(int start, int end) {
		setMinValue(start);
		setMaxValue(end);
	}
}
