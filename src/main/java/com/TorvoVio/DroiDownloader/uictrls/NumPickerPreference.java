/*
 * Shows a number picker in a dialog, with title message, range, default and storage type read from
 * XML attributes, and persists the picked value as an int or as its decimal string. initValue is
 * the value the picker opens on; it is loaded in onSetInitialValue and replaced whenever the
 * change listener accepts a new value.
 */
package com.TorvoVio.DroiDownloader.uictrls;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.R;

public class NumPickerPreference extends DialogPreference {	
	Context mContext = null;
	View mMainView = null;
	NumberPicker mPickerView;
	String message = null;
	int max = 0;
	int min = 0;
	Integer initValue = 0;
	int pickerDefaultValue = 0;
	boolean saveAsString = false;
	String TAG = "NumPickerPreference";
	
	public NumPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// get parameters from attributes
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.NumberPickerPreference);
		
		// All attributes are read only when the message (index 1) is present; otherwise max, min
		// and the default stay 0.
		if(a.hasValue(1) == true)
		{
			message = a.getString(1);
			max = a.getInt(2, 0);
			min = a.getInt(3, 0);
			pickerDefaultValue = a.getInt(0, 0);
			saveAsString = a.getBoolean(4, false);
			
			initValue = pickerDefaultValue;
		}
		
		a.recycle();
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.number_picker, null);
		
		TextView titleView = (TextView) mMainView.findViewById(R.id.numberpicker_title);
		
		titleView.setText(message);
		
		mPickerView = (NumberPicker) mMainView.findViewById(R.id.numberpicker_ctrl);
		mPickerView.setRange(min, max);
		// The picker opens on the last loaded or accepted value.
		mPickerView.setValue(initValue);
		
		return mMainView;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}
		
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			int newVal = mPickerView.getValue();			
			
			// The listener receives the value in the type that will be stored; a refusal leaves
			// both storage and initValue unchanged.
			if(saveAsString)
			{
				// Stores decimal text, e.g. 15 becomes "15".
				String strVal = new Integer(newVal).toString();
				if (callChangeListener(strVal))
				{
					initValue = newVal;
					persistString(strVal);
				}
			}
			else
			{
				if (callChangeListener(newVal))
				{
					initValue = newVal;
					persistInt(newVal);
				}
			}
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}	
	
    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	if(restoreValue)
    	{
    		// With no default given, 0 or "0" is the fallback.
    		if (defaultValue==null) 
    		{
    			if(saveAsString)
    				initValue = new Integer( getPersistedString("0") );
    			else
    				initValue = getPersistedInt(0);
    		} 
    		else 
    		{
    			if(saveAsString)
    				initValue = new Integer( getPersistedString((String)defaultValue) ) ;
    			else
    				initValue = getPersistedInt(((Integer)defaultValue)) ;
    		}
    	}
    	else
    		initValue = pickerDefaultValue;
    }
}
