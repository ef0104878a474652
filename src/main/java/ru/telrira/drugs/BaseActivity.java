/*
 * Base for activities that refreshes the shared ScreenMetrics values on every creation and locks
 * the screen to portrait.
 */
package ru.telrira.drugs;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity
  extends AppCompatActivity {
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenMetrics.initMetrics(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
