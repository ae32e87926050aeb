package com.example.tapcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shane.tapcontrol_lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void detectionOff() {
		TapControlWidgetProvider.tapControlActive = false;
		TapControlWidgetProvider.serviceStarted = false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void opensShowingCountAndSwitchesDetectionOn() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals("100", text(home, R.id.num_remaining));
		assertEquals(app.getString(R.string.stop), text(home, R.id.home_msg));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void buttonsOpenTutorialSettingsAndFeedback() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ViewGroup root = (ViewGroup) home.findViewById(R.id.num_remaining).getParent();
		Class<?>[] screens = {Tutorial.class, Settings.class, Feedback.class};
		for (int i = 0; i < screens.length; i++) {
			root.getChildAt(3 + i).performClick();
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup();
		}
	}

	@Test
	public void feedbackSendsTypedTextThroughChooser() {
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_msg)).setText("Works well");
		feedback.sendFeedback(null);
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
