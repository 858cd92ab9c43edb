/*
 * Gives subclassed screens a short-toast helper and a feedback launcher that opens WebActivity
 * with the page address in the "url" extra.
 */
package com.syvovan.iWeather;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/**
 * Base of the app's screens: a short toast and the feedback page.
 */
public class BaseActivity extends Activity {

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void startFeedback() {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", "http://site.example/feedback.html");
		startActivity(intent);
	}
}
