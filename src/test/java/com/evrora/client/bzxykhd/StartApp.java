/*
 * Starts MainActivity under Robolectric and prints the bridge object and the URL its WebView
 * loaded, a quick look at the start without assertions.
 */
package com.evrora.client.bzxykhd;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start in its host here, Robolectric: mvn test -Dtest=StartApp (the tests' run skips it). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The WebView is the only child of the content frame, because newWebView sets it as the
        // content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("MainActivity started; bridge 'android': " + shadowOf(webView).getJavascriptInterface("android")
                + "; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
