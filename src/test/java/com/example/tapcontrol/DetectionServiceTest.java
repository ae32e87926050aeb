/*
 * Drives DetectionService under Robolectric by feeding fake accelerometer and gyroscope samples
 * and advancing the main looper's clock, then checks the media keys, sounds, toasts, preferences
 * and broadcasts that result. Each test starts the service the way the widget does through
 * start(), which records its controller so stopServices can destroy it afterwards. Samples reach
 * the service's consumer threads through static queues, so a test expecting a key press must wait
 * with awaitOnePress or drain before asserting. Every event timestamp is 0, so any spacing the
 * service sees between taps comes from the clock that idleFor advances.
 */
package com.example.tapcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import com.shane.tapcontrol_lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectionServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences(Settings.PREFERENCES, Context.MODE_PRIVATE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
	private final Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
	private final List<ServiceController<DetectionService>> running = new ArrayList<>();

	@Before
	public void phoneWithBothSensors() {
		shadowOf(sensors).addSensor(accel);
		shadowOf(sensors).addSensor(gyro);
	}

	@After
	public void stopServices() {
		for (ServiceController<DetectionService> service : running)
			service.destroy();
	}

	/** Switches detection on as the widget does and creates the service it starts. */
	private DetectionService start() {
		// The widget's flags are static and outlive each test, so they are reset for updateWidget
		// to see detection off and start the service.
		TapControlWidgetProvider.tapControlActive = false;
		TapControlWidgetProvider.serviceStarted = false;
		TapControlWidgetProvider.updateWidget(app);
		// Robolectric only records startService, so the intent is taken from the shadow's queue
		// and create() below is what actually builds the service.
		Intent started = shadowOf(app).getNextStartedService();
		ServiceController<DetectionService> service = Robolectric.buildService(DetectionService.class, started).create();
		running.add(service);
		return service.get();
	}

	private void stop(DetectionService service) {
		// Iterates a copy because matching controllers are removed from running inside the loop,
		// which would otherwise throw ConcurrentModificationException.
		for (ServiceController<DetectionService> c : new ArrayList<>(running))
			if (c.get() == service) { c.destroy(); running.remove(c); }
	}

	private void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void sample(Sensor sensor, int axis, float value) {
		// Only the given axis carries the value and the other two stay 0, e.g. sample(accel, 1,
		// -5) sends [0, -5, 0].
		float[] values = new float[3];
		values[axis] = value;
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(0).build(), sensor);
	}

	/** Taps whose reading jumps to up and falls back to down, gapMs apart. */
	private void taps(Sensor sensor, int axis, float up, float down, int count, long gapMs) {
		// Each tap is a pause of gapMs then a rise and a fall sent back to back, so taps(accel, 0,
		// 5, 0, 3, 300) gives three x peaks of 5 at 300, 600 and 900 ms.
		for (int i = 0; i < count; i++) {
			idleFor(gapMs);
			sample(sensor, axis, up);
			sample(sensor, axis, down);
		}
	}

	/** A still phone long enough for the lockout and the tap window to run out. */
	private void still(Sensor sensor) {
		// The two zero samples after the pause give the service readings at the later time, not
		// only a silent clock advance.
		idleFor(2000);
		sample(sensor, 0, 0);
		sample(sensor, 0, 0);
	}

	private List<KeyEvent> keys() {
		// The shadow keeps every key event dispatched through AudioManager in order, so one press
		// shows up as a DOWN followed by an UP.
		return shadowOf(audio).getDispatchedMediaKeyEvents();
	}

	/**
	 * Waits, boundedly, for the consumer threads to post a key press to the main looper and for both
	 * queues to drain, then checks that exactly one press of keyCode was sent.
	 */
	private void awaitOnePress(int keyCode) throws Exception {
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so a press
		// posted there gets dispatched; it stops early once DOWN and UP both arrived.
		for (int i = 0; i < 500 && keys().size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Draining after the press lets a late sample add any extra press, so the size check of 2
		// proves there was exactly one.
		drain();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, keys().size());
		assertEquals(KeyEvent.ACTION_DOWN, keys().get(0).getAction());
		assertEquals(KeyEvent.ACTION_UP, keys().get(1).getAction());
		assertEquals(keyCode, keys().get(0).getKeyCode());
		assertEquals(keyCode, keys().get(1).getKeyCode());
	}

	/** Waits, boundedly, until both consumer threads have taken and handled every queued sample. */
	private static void drain() throws Exception {
		// The queues are static, hence field(null, ..); each is polled for up to about 5 s until
		// empty.
		for (String queue : new String[] {"accelEventQueue", "gyroEventQueue"})
			for (int i = 0; i < 500 && !((Collection<?>) field(null, queue)).isEmpty(); i++)
				Thread.sleep(10);
		// An empty queue only means the last sample was taken, not handled, so the 100 ms sleep
		// gives the consumer thread time to finish it.
		Thread.sleep(100);
	}

	/**
	 * Reads a declared field of DetectionService by reflection; a null service reads a static
	 * field, which is how drain reaches the queues.
	 */
	private static Object field(DetectionService service, String name) throws Exception {
		Field f = DetectionService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(service);
	}

	private boolean played(DetectionService service, int sound) throws Exception {
		// The SoundPool sits in a private field of the service, so its shadow is reached by
		// reflection to ask which raw sound played.
		return shadowOf((SoundPool) field(service, "mySoundPool")).wasResourcePlayed(sound);
	}

	private boolean broadcast(String action) {
		// Searches every broadcast sent since the test began, not only the latest one.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void tripleTapAlongXSendsPlayPause() throws Exception {
		shadowOf(audio).setIsMusicActive(true);
		DetectionService service = start();
		taps(accel, 0, 5, 0, 3, 300);
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(played(service, R.raw.pop));
		assertEquals("Pause", ShadowToast.getTextOfLatestToast());
		// The single command costs one tap from the fresh allowance of 100, leaving 99, and the
		// count change is broadcast.
		assertEquals(99, pref.getInt(Settings.NUM_TAPS_LEFT, -1));
		assertTrue(broadcast(TapControlWidgetProvider.UPDATE_COUNT));
	}

	@Test
	public void tripleTapAlongYSendsNext() throws Exception {
		shadowOf(audio).setIsMusicActive(true);
		DetectionService service = start();
		// A negative y peak gives Next, with its own sound and toast, where x gives Play/Pause.
		taps(accel, 1, -5, 0, 3, 300);
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(played(service, R.raw.pig));
		assertEquals("Next", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tripleTwistSendsPlayPause() throws Exception {
		shadowOf(audio).setIsMusicActive(true);
		start();
		// Twists of 1.5 on the gyroscope's z axis count as taps just as x taps do.
		taps(gyro, 2, 1.5f, 0, 3, 300);
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}

	@Test
	public void twistDuringTapsAlongXLeavesTheirTiming() throws Exception {
		shadowOf(audio).setIsMusicActive(true);
		start();
		// On the looper clock the x taps fall at 300, 600 and 900 ms with the twist at 550, so the
		// x gaps stay 300 ms only if the twist neither counts toward nor restarts the x sequence.
		taps(accel, 0, 5, 0, 1, 300);
		// Each drain lets one sensor's sample be handled before the clock moves on, since the two
		// sensors are handled on separate threads.
		drain();
		taps(gyro, 2, 1.5f, 0, 1, 250);
		drain();
		taps(accel, 0, 5, 0, 1, 50);
		taps(accel, 0, 5, 0, 1, 300);
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}

	@Test
	public void singleTapOrTapsTooFarApartSendNothing() throws Exception {
		shadowOf(audio).setIsMusicActive(true);
		start();
		taps(accel, 0, 5, 0, 1, 300);
		still(accel);
		// Gaps of 600 ms must be too far apart for a triple tap, while the 300 ms gaps below are
		// close enough.
		taps(accel, 0, 5, 0, 3, 600);
		still(accel);
		// Only this last triple tap counts.
		taps(accel, 0, 5, 0, 3, 300);
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}

	@Test
	public void commandsNeedMusicSeenPlaying() {
		// Music has never been reported active, so both commands only toast and send no key.
		DetectionService service = start();
		service.sendPlayPause();
		assertEquals("Oops, start some music first.", ShadowToast.getTextOfLatestToast());
		service.sendNext();
		assertEquals("Oops, nothing playing to skip.", ShadowToast.getTextOfLatestToast());
		assertTrue(keys().isEmpty());

		// Once music was seen active, Play/Pause still goes through after it stops, toasting Play;
		// the two presses make four key events.
		shadowOf(audio).setIsMusicActive(true);
		service.sendPlayPause();
		shadowOf(audio).setIsMusicActive(false);
		service.sendPlayPause();
		assertEquals("Play", ShadowToast.getTextOfLatestToast());
		assertEquals(4, keys().size());
	}

	@Test
	public void idleTimerSwitchesOffOnlyWithoutMusic() {
		// A timer value of 0 means never: more than an hour of idling stops nothing.
		pref.edit().putInt(Settings.TIME_OFF_VAL, 0).commit();
		DetectionService never = start();
		idleFor(61 * 60 * 1000);
		assertNull(shadowOf(app).getNextStoppedService());
		stop(never);

		// With a one-minute timer, music that stays active keeps the service running past 61 s.
		pref.edit().putInt(Settings.TIME_OFF_VAL, 1).commit();
		shadowOf(audio).setIsMusicActive(true);
		DetectionService playing = start();
		idleFor(61 * 1000);
		assertNull(shadowOf(app).getNextStoppedService());
		stop(playing);

		// Without music the stop comes at exactly 60 s from start: nothing at 59 s, stopped one
		// second later, with detection marked off and the icon broadcast.
		shadowOf(audio).setIsMusicActive(false);
		start();
		idleFor(59 * 1000);
		assertNull(shadowOf(app).getNextStoppedService());
		idleFor(1000);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(TapControlWidgetProvider.tapControlActive);
		assertTrue(broadcast(TapControlWidgetProvider.TURN_OFF_ICON));
	}

	@Test
	public void missingSensorSwitchesOffAfterHint() {
		// Removing the gyroscope leaves only one of the two sensors the service needs.
		shadowOf(sensors).removeSensor(gyro);
		start();
		assertTrue(ShadowToast.showedToast("Sorry, missing needed sensors."));
		// The stop follows the toast after 1500 ms: 1499 ms is too soon and one more millisecond
		// triggers it.
		idleFor(1499);
		assertNull(shadowOf(app).getNextStoppedService());
		idleFor(1);
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertTrue(broadcast(TapControlWidgetProvider.TURN_OFF_ICON));
	}

	@Test
	public void screenOffRegistersBothSensorsAgain() {
		start();
		// The listener is unregistered by hand so its return can be seen; the screen-off broadcast
		// must register it again for both sensors after 500 ms.
		SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
		sensors.unregisterListener(listener);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idleFor(499);
		assertFalse(shadowOf(sensors).hasListener(listener));
		idleFor(1);
		assertTrue(shadowOf(sensors).hasListener(listener, accel));
		assertTrue(shadowOf(sensors).hasListener(listener, gyro));
	}

	@Test
	public void sensitivityFromSettingsReachesTheRunningDetector() throws Exception {
		// Settings is built first so its picker exists; move fires the picker's listener, which
		// saves the level the running service then uses.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		SettingsTest.move(settings, R.id.numberPickerSens, 1);
		shadowOf(audio).setIsMusicActive(true);
		start();
		// A peak of 1.9 sits between the up values saved for High (1.7) and Low (2.4).
		taps(accel, 0, 1.9f, -1.1f, 3, 300);
		still(accel);
		SettingsTest.move(settings, R.id.numberPickerSens, 3);
		taps(accel, 0, 1.9f, -1.1f, 3, 300);
		// Low missed the first three taps, High sees the next three.
		awaitOnePress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	}

	@Test
	public void destroyStopsConsumerThreadsAndReleasesWakeLock() throws Exception {
		DetectionService service = start();
		// The wake lock is already held once the service has been created.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		stop(service);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		for (String name : new String[] {"accelConsumerThread", "gyroConsumerThread"}) {
			Thread thread = (Thread) field(service, name);
			// Joins each thread for up to 5 s so a thread finishing its last sample is waited for
			// rather than failed at once.
			thread.join(5000);
			assertFalse(name, thread.isAlive());
		}
	}
}
