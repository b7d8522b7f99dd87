package com.evrora.client.bzxykhd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.evrora.client.bzxykhd.system.PublicSQLite;
import com.evrora.client.bzxykhd.system.PublicTool;
import com.evrora.client.bzxykhd.system.WebViewJSInterface;

import java.io.File;
import java.io.IOException;

/**
 * The start: the back end's start page in a WebView whose pages call the bridge.
 */
public class MainActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = newWebView(this);
		PublicSQLite.open(this);
		webView.loadUrl(getString(R.string.start_url));
	}

	// a WebView with JavaScript on and the bridge added under the name the pages call, filling the activity
	public static WebView newWebView(Activity activity) {
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebViewJSInterface(activity, webView, new File(activity.getFilesDir(), "images").getPath(),
				new File(activity.getFilesDir(), "webview").getPath()), "android");
		activity.setContentView(webView);
		return webView;
	}

	// the photo of popup/openAlbum: request code ending in 1 is the camera's, in 3 the gallery's
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		File imagesCacheDir = new File(getFilesDir(), "images");
		File photo = new File(imagesCacheDir, "clientsys_temp.jpg");
		if (requestCode % 10 == 3) {
			photo = new File(imagesCacheDir, "clientsys_" + System.currentTimeMillis() + ".jpg");
			try {
				PublicTool.copy(getContentResolver().openInputStream(data.getData()), photo);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		webView.loadUrl("javascript:public_callbackimg('" + requestCode / 10 + "','file://" + photo.getPath() + "');");
	}
}
