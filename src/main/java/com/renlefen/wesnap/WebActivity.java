/*
 * Shows a web page picked by the int extra "extra_url"; 1 is the privacy policy.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.webkit.WebView;

public class WebActivity extends SherlockFragmentActivityController {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		WebView wvContent = (WebView) findViewById(R.id.wvContent);
		if (getIntent().getIntExtra("extra_url", 0) == 1) {
			wvContent.loadUrl("http://api.example/privacy");
		}
	}
}
