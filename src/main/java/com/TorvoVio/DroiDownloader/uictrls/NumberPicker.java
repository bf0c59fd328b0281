package com.TorvoVio.DroiDownloader.uictrls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform number picker with the range set in one call.
 */
public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRange(int min, int max) {
		setMinValue(min);
		setMaxValue(max);
	}
}
