// BASELINE PLACEHOLDER: only so that the rest compiles; its issue replaces this whole file.
package de.zalrevex.dienstplanapp.guielements;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setCurrent(int v) {
	}
	public int getCurrent() {
		return 0;
	}
	public void setRange(int min, int max) {
	}
}
