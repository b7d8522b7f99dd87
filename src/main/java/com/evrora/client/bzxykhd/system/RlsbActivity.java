package com.evrora.client.bzxykhd.system;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrora.client.bzxykhd.MainActivity;

/**
 * The face check page: its url in a WebView of its own with the bridge; the page closes it with closeWebview.
 */
public class RlsbActivity extends Activity {
	public static RlsbActivity instance;

	public static void start(Activity activity, String url) {
		activity.startActivity(new Intent(activity, RlsbActivity.class).putExtra("url", url));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		MainActivity.newWebView(this).loadUrl(getIntent().getStringExtra("url"));
	}
}
