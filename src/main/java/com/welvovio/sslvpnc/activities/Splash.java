/*
 * Displays the splash layout, then posts finish() to a Handler bound to the creating thread's
 * looper, so 1500 ms later the activity closes and the login screen that started it shows again.
 */
package com.welvovio.sslvpnc.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.welvovio.sslvpnc.R;

/**
 * Shows the app's name over the login screen and closes itself after a moment.
 */
public class Splash extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		new Handler().postDelayed(new Runnable() {

			public void run() {
				finish();
			}
		}, 1500);
	}
}
