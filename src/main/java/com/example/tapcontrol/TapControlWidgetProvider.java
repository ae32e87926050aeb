/*
 * Runs a home-screen widget whose button toggles DetectionService and shows an on or off icon.
 * Clicks from the widget or the notification arrive here as broadcasts with WIDGET_CLICK or
 * NOTIFICATION_CLICK, built by buildIntent and buildIntentNotif. onReceive passes both to
 * updateWidget, which decides from the static flags and the taps-left count in preferences. A
 * notification click also sends a TURN_OFF_ICON broadcast.
 */
package com.example.tapcontrol;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.shane.tapcontrol_lite.R;

public class TapControlWidgetProvider extends AppWidgetProvider {
	private static String WIDGET_CLICK = 		    "HalAwesomeAction1";
	public static String NOTIFICATION_CLICK =      "DeweyAwesomeAction2";
	public static String TURN_OFF_ICON = 		    "MalcomAwesomeAction2";
	public static String UPDATE_COUNT = 		    "ReeseAwesomeAction2";
	public static int NUM_TAPS_ALLOWED = 			100;
	/**
	 * Shared across calls so the on/off state survives between broadcasts while the process lives.
	 */
	public static boolean tapControlActive = false;
	public static boolean serviceStarted  = false;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			RemoteViews toggle = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			if(tapControlActive){
				toggle.setImageViewResource(R.id.img_btn, R.drawable.tap_cntrl_on);
			}
			else{
				toggle.setImageViewResource(R.id.img_btn, R.drawable.tap_cntrl_off);
			}  
			
			toggle.setOnClickPendingIntent(R.id.img_btn, buildIntent(context));
			// Updates every instance of this provider by component name, so each pass sends the
			// same views to all of them.
			pushWidgetUpdate(context, toggle);
		}
	}

	//builds pending intent that sends the tap action to the TapControlWidgetProvider
	public static PendingIntent buildIntent(Context context) {
		Intent intent = new Intent(context, TapControlWidgetProvider.class);
		intent.setAction(WIDGET_CLICK);
		// A one-shot intent can fire only once, so every update attaches a freshly built one.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}
	
	//builds pending intent used by the notification
	public static PendingIntent buildIntentNotif(Context context) {
		Intent intent = new Intent(context, TapControlWidgetProvider.class);
		intent.setAction(NOTIFICATION_CLICK);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	public static void pushWidgetUpdate(Context context, RemoteViews remoteViews) {
		ComponentName myWidget = new ComponentName(context, TapControlWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(myWidget, remoteViews);
	}

	public static void updateWidget(Context context) {
		RemoteViews toggle = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        SharedPreferences pref = context.getSharedPreferences(Settings.PREFERENCES,
		        Context.MODE_PRIVATE);
        // Starting is allowed only while the saved count is above 0; the default is
        // NUM_TAPS_ALLOWED when nothing is stored.
        int  num_taps_left = pref.getInt(Settings.NUM_TAPS_LEFT, NUM_TAPS_ALLOWED);
		if(!tapControlActive && num_taps_left > 0){ // not currently on
			context.startService(new Intent(context, DetectionService.class));
			toggle.setImageViewResource(R.id.img_btn, R.drawable.tap_cntrl_on);
		}
		else if(serviceStarted) { 
			toggle.setImageViewResource(R.id.img_btn, R.drawable.tap_cntrl_off);
			context.stopService(new Intent(context, DetectionService.class));
		}
		else {
			// Pre-flips the flag so the flip below cancels it and the state stays unchanged when
			// neither branch applies, e.g. inactive with 0 taps left.
			tapControlActive = !tapControlActive;
		}
		// Flips the state after a start or stop, e.g. inactive with 5 taps left becomes active.
		tapControlActive = !tapControlActive;
		
		toggle.setOnClickPendingIntent(R.id.img_btn, buildIntent(context));
		pushWidgetUpdate(context.getApplicationContext(), toggle);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(WIDGET_CLICK) || intent.getAction().equals(NOTIFICATION_CLICK)) {	   
			updateWidget(context);
		}
		if(intent.getAction().equals(NOTIFICATION_CLICK)){
			// Sends an implicit broadcast with the TURN_OFF_ICON action for any receiver
			// registered for it.
			Intent in = new Intent(TURN_OFF_ICON);
			context.sendBroadcast(in);	
		}
		// Lets the base class dispatch the standard widget actions, such as update to onUpdate.
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
        // Runs when the last widget instance is removed, so the service stops with it.
        context.stopService(new Intent(context, DetectionService.class));
		super.onDisabled(context);
	}



}
