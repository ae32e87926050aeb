/*
 * Checks the home screen together with the widget provider and DetectionService: opening it shows
 * the remaining-tap count and switches detection on, its icon toggles the service, count
 * broadcasts redraw it, and a used-up allowance keeps detection off. runStartedService is shared
 * with WidgetTest to create whichever service the screen started and let it settle. The last tests
 * check that the three menu buttons open their screens and that Feedback passes the typed text
 * through a chooser.
 */
package com.example.tapcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);

	@Before
	public void detectionOff() {
		// The provider's flags are static, so without this reset one test's active detection would
		// carry into the next screen.
		TapControlWidgetProvider.tapControlActive = false;
		TapControlWidgetProvider.serviceStarted = false;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void opensShowingCountAndSwitchesDetectionOn() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// Fresh preferences show 100 taps left, and the message offers to stop because detection
		// has just been switched on.
		assertEquals("100", text(home, R.id.num_remaining));
		assertEquals(app.getString(R.string.stop), text(home, R.id.home_msg));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void closedScreenStopsListening() {
		ActivityController<HomeScreen> screen = Robolectric.buildActivity(HomeScreen.class).setup();
		// myReceiver is read from the activity so its identity can be compared after destroy.
		BroadcastReceiver receiver = screen.get().myReceiver;
		screen.destroy();
		// No registration may still hold that receiver object once the screen is destroyed.
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
			assertNotSame(receiver, registered.getBroadcastReceiver());
	}

	/** Creates the service that the home screen started, and lets it announce itself. */
	static ServiceController<DetectionService> runStartedService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<DetectionService> service = Robolectric.buildService(DetectionService.class, started).create();
		// After this second the provider's serviceStarted flag is set, as WidgetTest asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return service;
	}

	@Test
	public void iconTogglesDetectionAndScreenRedrawsCount() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ServiceController<DetectionService> service = runStartedService();
		// The first click stops the running service and the message turns to start; the second
		// starts it again and shows stop.
		home.findViewById(R.id.home_img_btn).performClick();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(app.getString(R.string.start), text(home, R.id.home_msg));
		home.findViewById(R.id.home_img_btn).performClick();
		assertNotNull(shadowOf(app).getNextStartedService());
		assertEquals(app.getString(R.string.stop), text(home, R.id.home_msg));

		// Writing 42 straight to the preferences and sending UPDATE_COUNT shows the screen rereads
		// the stored count on that broadcast.
		pref.edit().putInt(Settings.NUM_TAPS_LEFT, 42).commit();
		app.sendBroadcast(new Intent(TapControlWidgetProvider.UPDATE_COUNT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("42", text(home, R.id.num_remaining));
		service.destroy();
	}

	@Test
	public void usedUpAllowanceShowsAllDoneAndNothingStartsDetection() throws Exception {
		// With 0 taps left, the message reads all done and neither the icon nor the provider's
		// intent may start the service.
		pref.edit().putInt(Settings.NUM_TAPS_LEFT, 0).commit();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals(app.getString(R.string.all_done), text(home, R.id.home_msg));
		home.findViewById(R.id.home_img_btn).performClick();
		// The intent from buildIntent is a second way in, and sending it must start nothing
		// either.
		TapControlWidgetProvider.buildIntent(app).send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(TapControlWidgetProvider.tapControlActive);
	}

	@Test
	public void lastTapUsedSwitchesDetectionOff() {
		// With one tap left a single Play/Pause uses it up: the count shows 0, the message turns
		// to all done and the service stops.
		pref.edit().putInt(Settings.NUM_TAPS_LEFT, 1).commit();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ServiceController<DetectionService> service = runStartedService();
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		service.get().sendPlayPause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", text(home, R.id.num_remaining));
		assertEquals(app.getString(R.string.all_done), text(home, R.id.home_msg));
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(TapControlWidgetProvider.tapControlActive);
		service.destroy();
	}

	@Test
	public void buttonsOpenTutorialSettingsAndFeedback() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// The buttons are found by position, children 3, 4 and 5 of the count's parent, in the
		// order of screens.
		ViewGroup root = (ViewGroup) home.findViewById(R.id.num_remaining).getParent();
		Class<?>[] screens = {Tutorial.class, Settings.class, Feedback.class};
		for (int i = 0; i < screens.length; i++) {
			root.getChildAt(3 + i).performClick();
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// Each opened intent is built and set up so the target screen's onCreate runs with it.
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup();
		}
	}

	@Test
	public void feedbackSendsTypedTextThroughChooser() {
		Feedback feedback = Robolectric.buildActivity(Feedback.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_msg)).setText("Works well");
		// Passing null is fine because sendFeedback never uses its View.
		feedback.sendFeedback(null);
		Intent chooser = shadowOf(feedback).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent travels inside the chooser as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Works well", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
