/*
 * Shows whether tap control is on and how many taps are left, and offers buttons to open the
 * tutorial, settings and feedback screens. Its image and message come from the stored remaining
 * count and the widget provider's tapControlActive flag. A receiver registered in onCreate and
 * removed in onDestroy refreshes the view when DetectionService broadcasts TURN_OFF_ICON or
 * UPDATE_COUNT. If tap control is inactive when the screen is created, it runs the same path as a
 * logo tap.
 */
package com.example.tapcontrol;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.shane.tapcontrol_lite.R;

public class HomeScreen extends Activity
{	
	public BroadcastReceiver myReceiver = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_screen);
        
        updateBackground();
        updateCount();
        
        myReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(TapControlWidgetProvider.TURN_OFF_ICON))
					updateBackground();
				if(intent.getAction().equals(TapControlWidgetProvider.UPDATE_COUNT))
					updateCount();
			}
        };
        
        IntentFilter filter = new IntentFilter(TapControlWidgetProvider.TURN_OFF_ICON);
        filter.addAction(TapControlWidgetProvider.UPDATE_COUNT);
        // One receiver covers both actions; onDestroy unregisters it.
        registerReceiver(myReceiver, filter);
        
        // Acts as a logo tap at once, passing a new View that logoClick never reads.
        if(TapControlWidgetProvider.tapControlActive == false)
        	logoClick(new View(getApplicationContext()));
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		updateBackground();
	}
	
    private void updateCount()	//update the number of taps remaining text
    {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
		int num_taps_left = pref.getInt(Settings.NUM_TAPS_LEFT, TapControlWidgetProvider.NUM_TAPS_ALLOWED);

		TextView numLeft = (TextView) findViewById(R.id.num_remaining);
		numLeft.setText(Integer.toString(num_taps_left));
		
		// A count that runs out while tap control is active refreshes the image and also calls the
		// widget provider's updateWidget.
		if(num_taps_left <= 0 && TapControlWidgetProvider.tapControlActive)
		{
			updateBackground();
			TapControlWidgetProvider.updateWidget(getApplicationContext());
		}
    }
	
	/**
	 * Serves as the logo's click handler and as the direct call from onCreate; the View argument
	 * is not used.
	 */
	public void logoClick(View btn)
	{
		TapControlWidgetProvider.updateWidget(getApplicationContext());
		
		updateBackground();
		updateCount();
	}
	
	public void updateBackground()
	{
		ImageButton btn = (ImageButton) findViewById(R.id.home_img_btn);
		TextView homeMsg = (TextView)findViewById(R.id.home_msg);
		SharedPreferences pref = getApplicationContext().getSharedPreferences(Settings.PREFERENCES, MODE_PRIVATE);
		int num_taps_left = pref.getInt(Settings.NUM_TAPS_LEFT, TapControlWidgetProvider.NUM_TAPS_ALLOWED);
		
		// A used-up count takes precedence over the active flag: a count of 0 with tap control
		// active still shows the off image with the all_done text.
		if(num_taps_left <= 0)
		{
			btn.setBackgroundResource(R.drawable.tap_cntrl_off);
			homeMsg.setText(R.string.all_done);
		}
		else if(TapControlWidgetProvider.tapControlActive)
		{
			btn.setBackgroundResource(R.drawable.tap_cntrl_on);
			homeMsg.setText(R.string.stop);
		}
		else
		{
			btn.setBackgroundResource(R.drawable.tap_cntrl_off);
			homeMsg.setText(R.string.start);
		}
	}
	
	public void startInstruction(View v)
	{
		Intent intent = new Intent(this, Tutorial.class);
		startActivity(intent);
	}
	
	public void startSettings(View v)
	{
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}
	
	public void startFeedback(View v)
	{
		Intent intent = new Intent(this, Feedback.class);
		startActivity(intent);
	}
}
