/*
 * Bridges JavaScript in a WebView to native Android features: starting activities, toasts and
 * dialogs, camera and gallery pickers, user-info rows in a local SQLite table, encrypted HTTPS and
 * multipart requests, version checks, file downloads and location. Most exposed methods return
 * nothing. They answer by building a "javascript:" URL that calls a page function, either a fixed
 * one such as public_callbackuser or one the caller names, and they load it inside runOnUiThread.
 * Request payloads are encrypted with AESOperator, and getResponseString turns server replies into
 * a code/msg/data object. Location fixes pass through wgs84togcj02 and then gcj02tobd09 before
 * being sent as "lng,lat".
 */
package com.evrora.client.bzxykhd.system;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.evrora.client.bzxykhd.wxapi.WXPayEntryActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJSInterface {
	/**
	 * Read only by the coordinate conversion methods at the end of the class; x_PI scales the
	 * angle perturbations in gcj02tobd09.
	 */
	double x_PI = 52.35987755982988;
    double PI = Math.PI;  
    double semiMajorAxis = 6378245.0;
    double eccentricitySquared = 0.00669342162296594323;
	
	/**
	 * activity hosts every dialog, intent and runOnUiThread call; webView receives every callback
	 * URL.
	 */
	private Activity activity;
	private WebView webView;
	
	/**
	 * imagesCacheDirPath holds the camera's temporary photo; webViewCacheDirPath is the target
	 * folder for PublicTool downloads in verifyVersions and xzwj.
	 */
	private String imagesCacheDirPath;
	private String webViewCacheDirPath;
	
	public WebViewJSInterface(Activity activity, WebView webView, String imagesCacheDirPath, String webViewCacheDirPath) {
		this.activity = activity;
		this.webView = webView;
		this.imagesCacheDirPath = imagesCacheDirPath;
		this.webViewCacheDirPath = webViewCacheDirPath;
	}
	
	@JavascriptInterface
	public void toWxpay(String appId, String partnerId, String prepayId, String nonceStr, String sign) { 
		// Forwards the five payment fields unchanged, together with activity and webView.
		WXPayEntryActivity.start(activity, webView, appId, partnerId, prepayId, nonceStr, sign);
	}
	
	@JavascriptInterface
	public void toRlsb(String url) {
		RlsbActivity.start(activity, url);
	}

	@JavascriptInterface
	public void closeWebview() {
		// Finishes whatever RlsbActivity.instance refers to, so that static field has to be set
		// before JavaScript calls this.
		RlsbActivity.instance.finish();
	} 
	
	@JavascriptInterface
	public void toast(String msg){
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface 
	public void callPhone(String phone){
		// ACTION_CALL places the call directly rather than opening the dialer, so the host app
		// needs the call-phone permission; phone is appended to "tel:" without encoding.
		Intent intent = new Intent(Intent.ACTION_CALL);
		Uri data = Uri.parse("tel:" + phone);
		intent.setData(data);
		activity.startActivity(intent);
	}
	  
	@JavascriptInterface
	public void popup(final int _requestCode){
		// Without mounted external storage, no chooser appears, only a long toast. Results come
		// back to the activity's onActivityResult with a request code made by appending a digit to
		// _requestCode as text, e.g. 5 gives 51 for camera and 53 for gallery, -5 gives -51;
		// parseInt throws once the text leaves int range, as 300000000 would.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("提示");
			builder.setMessage("请选择获取方式？");
			builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// camera requests use the caller's code with a trailing "1"
					int cameraRequestCode = Integer.parseInt(_requestCode+"1");
					
					// Every capture writes the same file name, so a new photo replaces the
					// previous one, and the result must be read from this path rather than from
					// the returned intent.
					File photoFile = new File(imagesCacheDirPath, "clientsys_temp.jpg"); 
					if(!photoFile.getParentFile().exists()){
						photoFile.getParentFile().mkdirs(); 
					}
					
					Uri outputUri;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						outputUri = FileProvider.getUriForFile(activity,"com.evrora.client.bzxykhd.fileProvider", photoFile);
					}else{
						outputUri = Uri.fromFile(photoFile); 
					} 
					
					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
					activity.startActivityForResult(intent, cameraRequestCode);
				}
			});
			builder.setNegativeButton("相册", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// gallery requests use the caller's code with a trailing "3"
					int galleryRequestCode = Integer.parseInt(_requestCode+"3");
					// ACTION_GET_CONTENT lets the user pick from any image source, whereas
					// openAlbum uses ACTION_PICK.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	                intent.setType("image/*");
					activity.startActivityForResult(intent, galleryRequestCode);
				}
			});
			builder.show();
		} else {
			Toast.makeText(activity, "调用相机失败",
					Toast.LENGTH_LONG).show();
		}
	}
	
	@JavascriptInterface
	public void getYhdlzt(){
		// Each stored row becomes one name (xxmc) to value (xxz) entry; with duplicate names the
		// later row wins because put overwrites.
		JSONArray rows = PublicSQLite.query("select * from sys_xtxx_t where xxlx='用户信息'");
		final JSONObject resultJO = new JSONObject();
		if(rows.length()>0){
			for (int i = 0; i < rows.length(); i++) {
				JSONObject rowJSONObject = rows.optJSONObject(i);
				try {
					resultJO.put(rowJSONObject.optString("xxmc"), rowJSONObject.optString("xxz"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// sbmm survives only when sfbc is exactly "yes"; a missing sfbc or any other value drops
		// it before the object reaches the page.
		if(resultJO.isNull("sfbc") || !resultJO.optString("sfbc").equals("yes")){
			resultJO.remove("sbmm");
		}
		
		activity.runOnUiThread(new Runnable() {  
			@Override  
		  	public void run() {  
				// Backslashes are escaped before quotes so the JSON fits in a single-quoted
				// JavaScript string; in the other order the backslash added for each quote would
				// be doubled again. Example: it's becomes it\'s.
				String jsMethod = "javascript:public_callbackuser('" + resultJO.toString().replace("\\", "\\\\").replace("'", "\\'") + "');";
				webView.loadUrl(jsMethod);
		    }  
		});
	}
	
	@JavascriptInterface
	public void saveYhdlzt(String jsonStr){
		// Null or empty input skips the write but still triggers the callback. The delete runs
		// before parsing, so malformed JSON leaves no user-info rows, and the page then receives
		// '{}'.
		if(jsonStr!=null && !jsonStr.equals("")){
			try {
				PublicSQLite.execute("delete from sys_xtxx_t where xxlx='用户信息'");
				JSONObject jsonObject = new JSONObject(jsonStr);
				for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext();) {
					String key = iterator.next();
					// single quotes are doubled so the values stay inside their SQL literals
					PublicSQLite.execute("insert into sys_xtxx_t(xxlx,xxmc,xxz,lrsj) values('用户信息', '"+key.replace("'", "''")+"', '"+jsonObject.optString(key).replace("'", "''")+"',"+new Date().getTime()+")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getYhdlzt();
	}
	
	@JavascriptInterface
	public void deleteYhdlzt(){
		// After the delete, getYhdlzt finds no rows and calls public_callbackuser('{}').
		PublicSQLite.execute("delete from sys_xtxx_t where xxlx='用户信息'");
		getYhdlzt();
	}
	   
	@JavascriptInterface
	public void getSoleId(){
		final String _androidID = PublicTool.getAndroidId(activity);
		activity.runOnUiThread(new Runnable() {  
			@Override  
		  	public void run() {  
				// public_setSblx('android') is loaded first, then the ID callback; the ID goes
				// inside single quotes without escaping.
				String jsMethod = "javascript:public_callbacksoleID('" + _androidID + "');";
				webView.loadUrl("javascript:public_setSblx('android');");
				webView.loadUrl(jsMethod);
		    }  
		});
	}
	   
	
	/**
	 * encrypt and decrypt return their result straight to JavaScript. Any exception from
	 * AESOperator yields "", so a caller cannot tell a failure from an empty result.
	 */
	@JavascriptInterface
	public String encrypt(String value) {
		String result = "";
		try {
			result = AESOperator.instance.encrypt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public String decrypt(String value) {
		String result = "";
		try {
			result = AESOperator.instance.decrypt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	@JavascriptInterface
	public void exit() {
	  activity.finish();
	  // Ends the whole process after finishing the activity, so nothing else in the process keeps
	  // running.
	  System.exit(0);
	}
	
	@JavascriptInterface
	public void getRequest(String url, String _data, String _deviceid, String _appid, final String _callback_key) throws IOException {
		String sResult = "";
		try {
			// data is AES-encrypted and then URL-encoded, and platform is always "android";
			// deviceid and appid are added only when non-empty.
			String urlEntity = "data=" + URLEncoder.encode(AESOperator.getInstance().encrypt(_data), "UTF-8") + "&platform=" + URLEncoder.encode("android", "UTF-8");
			if(_deviceid!=null && !_deviceid.equals(""))
				urlEntity += "&deviceid=" + URLEncoder.encode(_deviceid, "UTF-8");
			if(_appid!=null && !_appid.equals(""))
				urlEntity += "&appid=" + URLEncoder.encode(_appid, "UTF-8");
			
			URL _url = new URL(url);
			HttpsURLConnection connection = (HttpsURLConnection) _url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");
			connection.connect();
			
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which loses nothing here because
			// URL encoding leaves the body ASCII.
			out.writeBytes(urlEntity);
			out.flush();
			out.close();
			
			// A 200 body is read line by line with "\n" after each line; any other status gives
			// "{}".
			if (200 == connection.getResponseCode()) {
				StringBuffer buffer = new StringBuffer();
				String line;
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
					buffer.append("\n");
				}
				reader.close();
				sResult = buffer.toString();
			} else {
				sResult = "{}";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final JSONObject jo = getResponseString(sResult);
		activity.runOnUiThread(new Runnable() {  
			@Override  
		  	public void run() {  
				// jo is inserted as a bare object literal, not a quoted string, followed by
				// _callback_key in single quotes so the page can match the reply to its request.
				String jsMethod = "javascript:public_callbackFun(" + jo + ",'" + _callback_key + "');";
				webView.loadUrl(jsMethod); 
		    }  
		});
	}
	  
	/**
	 * Normalises a raw reply. "" gives {"code":"500","msg":"解析错误"}. A code of "200" in any case
	 * has its data decrypted and rewrapped with code and msg. Any other code returns the server
	 * object unchanged, so "{}" from a failed HTTP status arrives as {} rather than code 500. A
	 * parse or decrypt exception returns whatever jo holds by then, usually {}.
	 */
	protected JSONObject getResponseString(String sResult) {
		JSONObject jo = new JSONObject();
		
		try {
			if (!sResult.equals("")) {
				JSONObject responseJO = new JSONObject(sResult);
				// Missing or null fields default to "500" and "解析错误"; a numeric 200 still matches
				// because optString turns it into "200".
				String code = responseJO.isNull("code") ? "500" : responseJO.optString("code");
				String msg = responseJO.isNull("msg") ? "解析错误" : responseJO.optString("msg");

				if ("200".equalsIgnoreCase(code)) {
					sResult = AESOperator.getInstance().decrypt(responseJO.getString("data")); 
					// Only the first character decides the type: "{" becomes an object, "[" an
					// array, anything else, including "", is stored as an empty string.
					if(sResult.indexOf("{")==0){
						jo.put("data", new JSONObject(sResult));
					}else if(sResult.indexOf("[")==0){
						jo.put("data", new JSONArray(sResult));
					}else{
						jo.put("data", "");
					}
					jo.put("code", code);
					jo.put("msg", msg);
				} else {
					jo = responseJO;
				}
			}else{
				jo.put("code", "500");
				jo.put("msg", "解析错误");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo;
	}
	
	@JavascriptInterface
	public void submit(String url, String _data, String _deviceid, final String _callback, String _paths) {
		// The multipart body holds an encrypted data part, a deviceid part and one "file" part per
		// comma-separated path, each part present only when its input is non-empty. If encryption
		// fails, the data part is left out and the request still goes.
		List<Part> partList = new ArrayList<Part>();
		String[] paths = null;
		String sResult = "";
		
		if(_paths != null && !_paths.equals("")){
			paths = _paths.split(",");	
		}
		
		if(_data!=null && !_data.equals("")){
			try {
				partList.add(new StringPart("data", AESOperator.getInstance().encrypt(_data), "utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(_deviceid!=null && !_deviceid.equals("")){
			partList.add(new StringPart("deviceid", _deviceid, "utf-8"));
		} 
		
		PostMethod filePost = new PostMethod(url);
		HttpClient client = new HttpClient();
		
		if(paths!=null && paths.length>0){
			for (int i = 0; i < paths.length; i++) {  
		        try {  
		        	// skip the 7-character scheme prefix in front of the local path
		        	String filePath = paths[i].substring(7);
		            // FilePart throws FileNotFoundException for a missing file; that path is
		            // skipped and the rest are still sent.
		            FilePart file = new FilePart("file", new File(filePath)); 
		            file.setCharSet("utf-8");
		            file.setContentType("*/*");  
		            partList.add(file);  
		        } catch (FileNotFoundException e) {  
		            e.printStackTrace();  
		        }
		    } 
		}
		
		// With no parts at all, no request is made and the callback receives '{}'.
		if(partList.size()>0){
		    Part[] parts = new Part[partList.size()];  
		    for (int i = 0; i < partList.size(); i++) {  
		        parts[i] = partList.get(i);  
		    }  
		    filePost.setRequestEntity(new MultipartRequestEntity(parts, filePost.getParams()));
		    
			try {
				// If executeMethod throws IOException, sResult stays "" and the callback receives
				// ''; releaseConnection in finally runs in every case.
				int status = client.executeMethod(filePost);
				if (status == 200) {
					InputStream inputStream = filePost.getResponseBodyAsStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
					StringBuffer stbf = new StringBuffer();
					String line = null;
					
					while ((line = br.readLine()) != null) {
						// Lines are joined with no separator, unlike getRequest, and the raw text
						// is not passed through getResponseString.
						stbf.append(line);
					}
					sResult = stbf.toString();
				} else {
					sResult = "{}";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				filePost.releaseConnection();
			}
		} else {
			sResult = "{}";
		}
		
		final String _sResult = sResult;
		activity.runOnUiThread(new Runnable() {    
		    public void run() {    
		  		// The callback name comes from the caller and is inserted as is; the body is
		  		// escaped the same way as in getYhdlzt.
		  		String jsMethod = "javascript:" + _callback + "('" + _sResult.replace("\\", "\\\\").replace("'", "\\'") + "');";  
		  		webView.loadUrl(jsMethod); 
		    }    
		});
	}
	
	@JavascriptInterface
	public void getVersionsBbh(){
		try {  
			// Any failure to read versionName sends '0000' instead.
			final String _nowVersionsBbh = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			
			activity.runOnUiThread(new Runnable() {    
			    public void run() {    
			  		String jsMethod = "javascript:public_callbackbbh('" + _nowVersionsBbh + "');";  
			  		webView.loadUrl(jsMethod); 
			    }    
			});
		} catch (Exception e) {
			activity.runOnUiThread(new Runnable() {    
			    public void run() {    
			  		webView.loadUrl("javascript:public_callbackbbh('0000');"); 
			    }    
			});
			e.printStackTrace();
		} 
	}
	
	@JavascriptInterface
	public void verifyVersions(String _just_versionsbbh) {
		try {
			JSONObject _jo = new JSONObject(_just_versionsbbh);
	    	String _nowVersionsBbh = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
	    	
	    	// Plain string comparison, so any difference prompts, including a server version that
	    	// is older or a missing bbh, which optString reads as "".
	    	if(!_jo.optString("bbh").equals(_nowVersionsBbh)){
	    		final String _xzdz = _jo.optString("xzdz");
	    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("确认");
				builder.setMessage("发现新版本是否下载更新？");
				// The dialog cannot be dismissed by back or outside touch; "否" simply closes it.
				// Malformed JSON or an unknown package name is only logged, and no dialog appears.
				builder.setCancelable(false);
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) { 
						PublicTool.downloadAPK(activity, webViewCacheDirPath, _xzdz, "zhhb-newclientsys-");
					}
				});
				builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
	    	}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	@JavascriptInterface
	public void xzwj(String wjlj, final String wjm) {
		// The download runs synchronously on the thread that made the bridge call. Any return
		// other than the literal '下载失败' is treated as a local file path.
		final String downloadFilePath = PublicTool.download(activity, webViewCacheDirPath, wjlj, wjm);
		if(!"下载失败".equals(downloadFilePath)){
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("确认");
			builder.setMessage("下载完成,打开文件");
			builder.setCancelable(false);
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File file = new File(downloadFilePath);
					
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					// The FileProvider URI is used here on every SDK level, and the MIME type
					// comes from the content resolver. The read grant lets the viewing app open
					// the file.
					Uri uri = FileProvider.getUriForFile(activity,"com.evrora.client.bzxykhd.fileProvider", file);
					intent.setDataAndType(uri, activity.getContentResolver().getType(uri)); 
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					activity.startActivity(intent);
				}
			});
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}
	
	@JavascriptInterface
	public void openAlbum(int requestCode) {
		// Uses the same "3" suffix as popup's gallery choice, e.g. 7 gives 73, but picks with
		// ACTION_PICK and does not check storage.
		int galleryRequestCode = Integer.parseInt(requestCode+"3");
		Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, galleryRequestCode);
	}  
	
	@JavascriptInterface
	public void getLocation(final String _callback) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, only the last known GPS fix is read; a null fix falls back to
		// getLngAndLatWithNetwork, run inside the UI runnable.
		if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location != null){
				double lat = location.getLatitude(); 
				double lng = location.getLongitude();
				
				// Exactly (0,0) is treated as no fix and sends ''.
				if(lng == 0 && lat == 0){
					activity.runOnUiThread(new Runnable() {    
					    public void run() {    
					  		String jsMethod = "javascript:" + _callback + "('');";  
					  		webView.loadUrl(jsMethod); 
					    }    
					});
				}else{
					double[] wgs84togcj02 = wgs84togcj02(lng, lat);
					double[] gcj02tobd09 = gcj02tobd09(wgs84togcj02[0], wgs84togcj02[1]);
					
					final String sResult = gcj02tobd09[0]+","+gcj02tobd09[1];
					activity.runOnUiThread(new Runnable() {    
					    public void run() {    
					  		String jsMethod = "javascript:" + _callback + "('" + sResult + "');";  
					  		webView.loadUrl(jsMethod); 
					    }    
					});
				}
			}else{
				activity.runOnUiThread(new Runnable() {    
				    public void run() {    
				  		String jsMethod = "javascript:" + _callback + "('" + getLngAndLatWithNetwork() + "');";  
				  		webView.loadUrl(jsMethod); 
				    }    
				});
			}
		}else{
			// With GPS disabled, network updates are registered first, but the answer still comes
			// only from the last known network fix, read right away.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			double latitude = 0;
			double longitude = 0;
			if(location != null){
				latitude = location.getLatitude();
				longitude = location.getLongitude();
			}
			
			if(longitude == 0 && latitude == 0){
				activity.runOnUiThread(new Runnable() {    
				    public void run() {    
				  		String jsMethod = "javascript:" + _callback + "('');";  
				  		webView.loadUrl(jsMethod); 
				    }    
				});
			}else{
				double[] wgs84togcj02 = wgs84togcj02(longitude, latitude);
				double[] gcj02tobd09 = gcj02tobd09(wgs84togcj02[0], wgs84togcj02[1]);
				final String sResult = gcj02tobd09[0]+","+gcj02tobd09[1];
				activity.runOnUiThread(new Runnable() {    
				    public void run() {    
				  		String jsMethod = "javascript:" + _callback + "('" + sResult + "');";  
				  		webView.loadUrl(jsMethod); 
				    }    
				});
			}
		}
	}
	  
	/**
	 * Unregisters itself on the first update and ignores the location it receives; every reader
	 * relies only on getLastKnownLocation.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};
	
	// converts WGS-84 coordinates to GCJ-02
	public double[] wgs84togcj02(double wgs84_lng, double wgs84_lat) {
    	// Offsets are measured from the origin (105, 35) and applied to any input coordinate.
    	// transformlat and transformlng return offsets in metres. These are turned into degrees
    	// using the meridian radius a(1-e²)/(1-e²sin²φ)^1.5 and the parallel radius
    	// a·cosφ/√(1-e²sin²φ). At the equator the meridian radius is 6378245 × 0.99330658 ≈
    	// 6335552.7 m, so 1 m of latitude offset ≈ 180/(6335552.7π) ≈ 9.04e-6 degrees.
    	double d_lat = wgs84_lat - 35.0;
    	double d_lng = wgs84_lng - 105.0;
        
        double lat_offset_m = transformlat(d_lng, d_lat);
    	double lng_offset_m = transformlng(d_lng, d_lat);
    	
        double rad_lat = wgs84_lat / 180.0 * PI;
        double sin_lat = Math.sin(rad_lat);
        double ellipsoid_factor = 1 - eccentricitySquared * sin_lat * sin_lat;
        double sqrt_ellipsoid_factor = Math.sqrt(ellipsoid_factor);

        double lat_offset = (lat_offset_m * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (ellipsoid_factor * sqrt_ellipsoid_factor) * PI);
        double lng_offset = lng_offset_m * 180.0 / (semiMajorAxis / sqrt_ellipsoid_factor * Math.cos(rad_lat) * PI);
        
        return new double[] {wgs84_lng+lng_offset, wgs84_lat+lat_offset};
    }
	
	// converts GCJ-02 coordinates to BD-09
	public double[] gcj02tobd09(double gcj02_lng, double gcj02_lat) {
	    // Converts to polar form, nudges the radius and angle slightly, then shifts by 0.0065 in
	    // longitude and 0.006 in latitude. Example: (0, 0) gives z = 0 and theta = 0.000003, so
	    // the result is (0.0065, 0.006).
	    double z = Math.sqrt(gcj02_lng * gcj02_lng + gcj02_lat * gcj02_lat) + 0.00002 * Math.sin(gcj02_lat * x_PI);  
	    double theta = Math.atan2(gcj02_lat, gcj02_lng) + 0.000003 * Math.cos(gcj02_lng * x_PI);  
	    double bd_lng = z * Math.cos(theta) + 0.0065;
	    double bd_lat = z * Math.sin(theta) + 0.006;
	    
	    return new double[] { bd_lng, bd_lat };  
	}
	
	/**
	 * A polynomial in the offsets plus three sine series, each scaled by 2/3; at the origin (d_lng
	 * = d_lat = 0) every sine is 0 and the result is -100.
	 */
	private double transformlat(double d_lng,double d_lat)  
    {  
        double ret = -100.0 + 2.0 * d_lng + 3.0 * d_lat + 0.2 * d_lat * d_lat + 0.1 * d_lng * d_lat  
                        + 0.2 * Math.sqrt(Math.abs(d_lng));  
        ret += (20.0 * Math.sin(6.0 * d_lng * PI) + 20.0 * Math.sin(2.0 * d_lng * PI)) * 2.0 / 3.0;  
        ret += (20.0 * Math.sin(d_lat * PI) + 40.0 * Math.sin(d_lat / 3.0 * PI)) * 2.0 / 3.0;  
        ret += (160.0 * Math.sin(d_lat / 12.0 * PI) + 320 * Math.sin(d_lat * PI / 30.0)) * 2.0 / 3.0;  
        return ret;  
    }
	
	
    /**
     * Same structure as transformlat with different coefficients, all driven by d_lng in the sine
     * series; at the origin the result is 300.
     */
    private double transformlng(double d_lng,double d_lat)  
    {  
        double ret = 300.0 + d_lng + 2.0 * d_lat + 0.1 * d_lng * d_lng + 0.1 * d_lng * d_lat  
                        + 0.1 * Math.sqrt(Math.abs(d_lng));  
        ret += (20.0 * Math.sin(6.0 * d_lng * PI) + 20.0 * Math.sin(2.0 * d_lng * PI)) * 2.0 / 3.0;  
        ret += (20.0 * Math.sin(d_lng * PI) + 40.0 * Math.sin(d_lng / 3.0 * PI)) * 2.0 / 3.0;  
        ret += (150.0 * Math.sin(d_lng / 12.0 * PI) + 300.0 * Math.sin(d_lng / 30.0 * PI)) * 2.0 / 3.0;  
        return ret;  
    } 
    

    /**
     * Returns "" when there is no network fix. Unlike getLocation, a (0,0) fix is still converted.
     * Each call registers locationListener again.
     */
    public String getLngAndLatWithNetwork() {
		double latitude = 0;
	    double longitude = 0;
	    
	    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
	    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    String _lngAndLat = "";
	    
		if(location != null) {
			latitude = location.getLatitude(); 
			longitude = location.getLongitude();
			
			double[] wgs84togcj02 = wgs84togcj02(longitude, latitude);
			double[] gcj02tobd09 = gcj02tobd09(wgs84togcj02[0], wgs84togcj02[1]);
			_lngAndLat = gcj02tobd09[0]+","+gcj02tobd09[1];
		}
		
	    return _lngAndLat;
	}
}
