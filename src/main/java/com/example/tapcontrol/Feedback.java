/*
 * Builds a plain-text send intent from the typed message and lets the user choose the app that
 * sends it. sendFeedback reads the message field by id, so it relies on the feedback layout that
 * onCreate sets.
 */
package com.example.tapcontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.shane.tapcontrol_lite.R;

/**
 * Lets the user write a message and hands it to a mail or messaging app of their choice.
 */
public class Feedback extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
	}
	
	public void sendFeedback(View v)
	{
		EditText msg = (EditText) findViewById(R.id.feedback_msg);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, msg.getText().toString());
		// createChooser makes the system ask every time, even when a default app for sending text
		// exists.
		startActivity(Intent.createChooser(send, getString(R.string.send)));
	}
}
