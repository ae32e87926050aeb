/*
 * Tests the Settings pickers by moving them as a user would and reading what was saved: the idle
 * timer snaps to steps of five, and each sensitivity level writes its own thresholds and
 * intervals. move is also used by DetectionServiceTest to change sensitivity while the service
 * runs.
 */
package com.example.tapcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.NumberPicker;

import com.shane.tapcontrol_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SharedPreferences pref = RuntimeEnvironment.getApplication()
			.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);

	/** Moves a picker one step as a user's swipe does: the picker's listener sees old and new. */
	static void move(Settings settings, int pickerId, int newVal) {
		NumberPicker picker = (NumberPicker) settings.findViewById(pickerId);
		int oldVal = picker.getValue();
		picker.setValue(newVal);
		// setValue alone does not call the change listener, so it is called here with the old and
		// new values as a swipe would.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, oldVal, newVal);
	}

	@Test
	public void timerMovesInStepsOfFiveAndIsSaved() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		NumberPicker timer = (NumberPicker) settings.findViewById(R.id.numberPicker1);
		// The timer starts at 10; 11 is one step up and snaps to 15, while 14 is one step down
		// from 15 and snaps to 10, so direction, not nearness, decides.
		assertEquals(10, timer.getValue());
		move(settings, R.id.numberPicker1, 11);
		assertEquals(15, timer.getValue());
		assertEquals(15, pref.getInt(Settings.TIME_OFF_VAL, -1));
		move(settings, R.id.numberPicker1, 14);
		assertEquals(10, pref.getInt(Settings.TIME_OFF_VAL, -1));
	}

	@Test
	public void sensitivityLevelIsSavedWithItsThresholds() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Index 1 of the displayed labels is Med.
		assertEquals("Med", ((NumberPicker) settings.findViewById(R.id.numberPickerSens)).getDisplayedValues()[1]);
		// Level 3 saves up 1.7, down 2.7 and lower interval 29; level 1 saves up 2.4 and upper
		// interval 33, so one move writes several keys at once.
		move(settings, R.id.numberPickerSens, 3);
		assertEquals(3, pref.getInt(Settings.SENSITIVITY_LEVEL, -1));
		assertEquals(1.7f, pref.getFloat(Settings.SENSITIVITY_UP, -1), 0);
		assertEquals(2.7f, pref.getFloat(Settings.SENSITIVITY_DOWN, -1), 0);
		assertEquals(29, pref.getInt(Settings.INTERVAL_LOWER, -1));
		move(settings, R.id.numberPickerSens, 1);
		assertEquals(2.4f, pref.getFloat(Settings.SENSITIVITY_UP, -1), 0);
		assertEquals(33, pref.getInt(Settings.INTERVAL_UPPER, -1));
	}
}
