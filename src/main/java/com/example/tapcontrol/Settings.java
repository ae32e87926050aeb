/*
 * Provides a settings screen with two pickers whose choices are saved to the shared preferences
 * file named by PREFERENCES. The timer picker moves in steps of 5 between 0 and 60 and stores the
 * result under TIME_OFF_VAL. The sensitivity picker stores a level from 1 to 3, writes the
 * matching thresholds and intervals through setSensitivity, and then passes the preferences to
 * DetectionService.loadSensitivity.
 */
package com.example.tapcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;

import com.shane.tapcontrol_lite.R;

public class Settings extends Activity {
	private NumberPicker npTimer;
	private NumberPicker npSens;
	public static final String PREFERENCES = "tap_cntrl_pref";
	public static final String NUM_TAPS_LEFT = "num_taps_left";  // key to read/write default num_taps
    public static final String TIME_OFF_VAL = "time_2_off"; // key for time2turn off preference
    public static final String SENSITIVITY_LEVEL = "sensitivity_level"; // key for sensitivity level preference
    public static final String SENSITIVITY_UP = "sensitivity_up"; // key for up sensitivities
    public static final String SENSITIVITY_DOWN = "sensitivity_down"; // key for down sensitivity
    public static final String INTERVAL_UPPER = "interval_down"; // key for upper time 
    public static final String INTERVAL_LOWER = "interval_up"; // key for lower time
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pg);
		
		npTimer=(NumberPicker) findViewById(R.id.numberPicker1);
		npTimer.setMinValue(0);
		npTimer.setMaxValue(60);
		npTimer.setWrapSelectorWheel(false);
		
		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        // Falls back to 10 when no timer value has been saved yet.
        int timeOff = pref.getInt(TIME_OFF_VAL, 10);
        npTimer.setValue(timeOff);
        // Keeps the picker's inner text field from taking focus, so the value can only change by
        // scrolling and the 5-step rule below holds.
        npTimer.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npTimer.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                //Step the timer value in increments of 5
            	if(oldVal != 0 || newVal != 0){
            		int toPut;
            		if(newVal < oldVal){toPut = oldVal - 5;}
            		else{toPut = oldVal + 5;}
            		// Changing the value in code does not fire this listener again, so there is no
            		// loop.
            		picker.setValue(toPut);
            		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFERENCES, 
            				Context.MODE_PRIVATE);
            		pref.edit().putInt(TIME_OFF_VAL, toPut).apply();
            	}
            }
        });
        
        npSens=(NumberPicker) findViewById(R.id.numberPickerSens);
        npSens.setMinValue(1);
        npSens.setMaxValue(3);
        // Labels map by offset from the minimum value, so 1 shows Low, 2 Med and 3 High.
        npSens.setDisplayedValues(new String[] {"Low", "Med", "High"});
		// With wrapping on, scrolling past High returns to Low.
		npSens.setWrapSelectorWheel(true);
		// Falls back to level 2 (Med) when nothing is saved.
		int sens = pref.getInt(SENSITIVITY_LEVEL, 2);
        npSens.setValue(sens);
        npSens.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        npSens.setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                //Display the newly selected value from picker
            	if(newVal != oldVal){
            		picker.setValue(newVal);
            		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFERENCES, 
            				Context.MODE_PRIVATE);
            		pref.edit().putInt(SENSITIVITY_LEVEL, newVal).apply();
            		// Runs before loadSensitivity because apply updates the in-memory preferences
            		// at once, so the later read sees the new thresholds.
            		setSensitivity(newVal, pref);
            		DetectionService.loadSensitivity(pref);
            	}
            }
        });
	}
	
	
	/**
	 * Each higher level lowers both thresholds and the interval, e.g. level 3 writes 1.7 and 2.7
	 * with interval 29. Any value other than 1, 2 or 3 writes nothing. Both interval keys always
	 * get the same number.
	 */
	private void setSensitivity(int value, SharedPreferences pref){
		switch(value){
		case 1:
			// Low
			pref.edit().putFloat(SENSITIVITY_UP, 2.400f).apply();
			pref.edit().putFloat(SENSITIVITY_DOWN, 3.500f).apply();
			pref.edit().putInt(INTERVAL_LOWER, 33).apply();
			pref.edit().putInt(INTERVAL_UPPER, 33).apply();
			break;
		case 2:
			// Medium
			pref.edit().putFloat(SENSITIVITY_UP, 2.000f).apply();
			pref.edit().putFloat(SENSITIVITY_DOWN, 3.100f).apply();
			pref.edit().putInt(INTERVAL_LOWER, 31).apply();
			pref.edit().putInt(INTERVAL_UPPER, 31).apply();
			break;
		case 3:
			// high
			pref.edit().putFloat(SENSITIVITY_UP, 1.700f).apply();
			pref.edit().putFloat(SENSITIVITY_DOWN, 2.700f).apply();
			pref.edit().putInt(INTERVAL_LOWER, 29).apply();
			pref.edit().putInt(INTERVAL_UPPER, 29).apply();
			break;
		}
	}


}
