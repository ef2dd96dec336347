package com.app.papa;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the about text that papa_global_set gave at start-up.
 */
public class AboutActivity extends ReturnActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.tv_about)).setText(AppConfig.ABOUT_INS);
	}
}
