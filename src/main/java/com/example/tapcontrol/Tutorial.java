/*
 * Displays the tutorial layout and nothing more; the class holds no state or handlers, so all
 * content comes from that resource.
 */
package com.example.tapcontrol;

import android.app.Activity;
import android.os.Bundle;

import com.shane.tapcontrol_lite.R;

/**
 * Shows how to use the app: the three triple-tap commands, switching on and off, the settings and
 * the tap allowance.
 */
public class Tutorial extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
	}
}
