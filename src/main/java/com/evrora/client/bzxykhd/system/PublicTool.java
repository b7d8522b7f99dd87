/*
 * Device, download and file helpers for the activities. download copies a URL's body into a file
 * through copy. downloadAPK runs download on a new thread, then returns to the UI thread to toast
 * the failure text or to hand the saved file to the package installer.
 */
package com.evrora.client.bzxykhd.system;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class PublicTool {

	public static String getAndroidId(Activity activity) {
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// saves the url's body as dir/fileName and returns its path, or "下载失败"
	public static String download(Activity activity, String dir, String url, String fileName) {
		try {
			File file = new File(dir, fileName);
			copy(new URL(url).openStream(), file);
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			// The failure comes back as this fixed text in place of a path, and downloadAPK
			// compares against the same text to tell the two apart.
			return "下载失败";
		}
	}

	// downloads the apk off the UI thread, then opens the package installer on it
	public static void downloadAPK(final Activity activity, final String dir, final String url, final String namePrefix) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Adding the time in milliseconds gives each download its own file name.
				final String path = download(activity, dir, url, namePrefix + System.currentTimeMillis() + ".apk");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("下载失败".equals(path)) {
							Toast.makeText(activity, path, Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// A content URI under this provider authority, with the read grant flag,
						// lets the installer open a file in the app's private folder.
						intent.setDataAndType(FileProvider.getUriForFile(activity, "com.evrora.client.bzxykhd.fileProvider", new File(path)), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(intent);
					}
				});
			}
		}).start();
	}

	public static void copy(InputStream in, File file) throws IOException {
		// Parent folders are made first, so a new directory works; both streams are closed in
		// finally, the caller's too, even when a read or a write fails.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream; only the n bytes read each time are
			// written.
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
