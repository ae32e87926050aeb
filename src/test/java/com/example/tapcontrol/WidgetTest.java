/*
 * Checks the home-screen widget and the service's notification, with Robolectric's
 * AppWidgetManager shadow extended so updates by provider name reach each widget. One test clicks
 * a widget's icon to start and stop detection and checks that the drawn icon follows. The other
 * opens the home screen, takes the service's foreground notification and sends its content intent,
 * which must stop detection and redraw the screen.
 */
package com.example.tapcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.shane.tapcontrol_lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.ShadowWidgetManager.class)
public class WidgetTest {
	/** Robolectric drops updateAppWidget(ComponentName, ..): this hands it on to every widget. */
	@Implements(AppWidgetManager.class)
	public static class ShadowWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every widget id of the provider and updates them all with the same views,
			// which is what lets the icon checks below see redrawn widgets.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void detectionOff() {
		TapControlWidgetProvider.tapControlActive = false;
		TapControlWidgetProvider.serviceStarted = false;
	}

	private static int icon(ImageView view) {
		// Icons are compared by the resource id their drawable was created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void widgetDrawsIconAndItsClickTogglesDetection() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(TapControlWidgetProvider.class, R.layout.widget_layout);
		ImageView button = (ImageView) widgets.getViewFor(id).findViewById(R.id.img_btn);
		assertEquals(R.drawable.tap_cntrl_off, icon(button));

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DetectionService.class.getName(), started.getComponent().getClassName());
		button = (ImageView) widgets.getViewFor(id).findViewById(R.id.img_btn);
		assertEquals(R.drawable.tap_cntrl_on, icon(button));
		// A widget added while detection is on is drawn with the on icon straight away.
		int added = widgets.createWidget(TapControlWidgetProvider.class, R.layout.widget_layout);
		assertEquals(R.drawable.tap_cntrl_on, icon((ImageView) widgets.getViewFor(added).findViewById(R.id.img_btn)));

		// No service was created in this test, so serviceStarted is set by hand before the second
		// click, which must stop the service and redraw the off icon.
		TapControlWidgetProvider.serviceStarted = true;
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals(R.drawable.tap_cntrl_off, icon((ImageView) widgets.getViewFor(id).findViewById(R.id.img_btn)));

		// The disabled broadcast, sent when the last widget goes, also stops the service.
		new TapControlWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void notificationSwitchesDetectionOffAndHomeScreenShowsIt() throws Exception {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		ServiceController<DetectionService> service = HomeScreenTest.runStartedService();
		assertTrue(TapControlWidgetProvider.serviceStarted);

		Notification note = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("TapControl Lite Active", note.extras.getString(Notification.EXTRA_TITLE));
		// Sending the notification's content intent must stop the service, clear tapControlActive
		// and turn the home screen's message back to start.
		note.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertFalse(TapControlWidgetProvider.tapControlActive);
		assertEquals(app.getString(R.string.start), HomeScreenTest.text(home, R.id.home_msg));
		service.destroy();
	}
}
