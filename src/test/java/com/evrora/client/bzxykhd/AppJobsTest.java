/*
 * Robolectric tests that call each bridge method the way the pages do, then check the script the
 * main WebView loads next, the activity it starts, the dialog or toast it shows, or the files it
 * writes. Setup starts MainActivity and fetches the bridge registered under "android". Jobs that
 * need a server call backEnd(), which starts a local HTTPS and HTTP server on a temporary folder,
 * and stopBackEnd shuts it after each test. loaded() reads only the last URL loaded, so each check
 * must follow the call whose callback it reads.
 */
package com.evrora.client.bzxykhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackEnd;

import com.evrora.client.bzxykhd.system.RlsbActivity;
import com.evrora.client.bzxykhd.system.WebViewJSInterface;
import com.evrora.client.bzxykhd.wxapi.JhjfActivity;
import com.evrora.client.bzxykhd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

/** Each job asked for the way the app's pages ask, on the bridge that MainActivity created. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * A new folder for each test holds the back end's files and the picked or uploaded files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private WebView webView;
    private WebViewJSInterface bridge;
    private BackEnd backEnd;

    @Before
    public void start() throws Exception {
        // FileProvider caches its roots statically; each test here has another files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setupActivity runs onCreate, so the start page is already loaded and the bridge is added
        // before each test begins.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = webViewOf(activity);
        // The shadow gives back the object added with addJavascriptInterface under "android", the
        // name newWebView uses.
        bridge = (WebViewJSInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    @After
    public void stopBackEnd() {
        if (backEnd != null) {
            backEnd.stop();
        }
    }

    private static WebView webViewOf(Activity activity) {
        // newWebView sets the WebView as the content view, so it is the only child of the content
        // frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private String backEnd() throws Exception {
        // Ports 0 let the system pick free ports; the host returned uses the HTTP port, and HTTPS
        // tests read the https server's port themselves.
        backEnd = new BackEnd(temp.newFolder("backend"), 0, 0);
        // From here on, every HttpsURLConnection in this JVM trusts the back end's self-signed
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(BackEnd.sslContext().getSocketFactory());
        return "localhost:" + backEnd.http.getAddress().getPort();
    }

    private Intent click(int button) {
        // Presses a button of the latest dialog and runs the main looper so the click's work
        // finishes, then returns the next started activity, or null if there is none yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheStartPageWithTheBridge() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null);
        assertEquals(activity.getString(R.string.start_url), loaded());
    }

    @Test
    public void wechatPayResultReachesThePage() {
        bridge.toWxpay("wxapp", "partner", "prepay", "nonce", "sign");
        // Only the SDK's log shows that the request was sent, so the test looks for that line.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("sendReq, req type = 5")));
        // The answer is played by starting the entry activity directly and calling onResp; the
        // WebView stored by toWxpay gets the code, here -2.
        WXPayEntryActivity entry = Robolectric.setupActivity(WXPayEntryActivity.class);
        PayResp resp = new PayResp();
        resp.errCode = -2;
        entry.onResp(resp);
        assertEquals("javascript:public_callbackwxpay('-2');", loaded());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void faceCheckPageOpensAndCloses() {
        bridge.toRlsb("https://localhost/rlsb.html");
        // toRlsb only starts RlsbActivity; building it from that intent runs onCreate, which loads
        // the url extra.
        RlsbActivity page = Robolectric.buildActivity(RlsbActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("https://localhost/rlsb.html", shadowOf(webViewOf(page)).getLastLoadedUrl());
        ((WebViewJSInterface) shadowOf(webViewOf(page)).getJavascriptInterface("android")).closeWebview();
        assertTrue(page.isFinishing());
    }

    @Test
    public void toastAndCall() {
        bridge.toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        // Robolectric records the ACTION_CALL intent with its tel: URI without dialing.
        bridge.callPhone("12345");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:12345"), call.getData());
    }

    @Test
    public void photoFromCameraAndGalleryReachesThePage() throws Exception {
        // With storage mounted, popup shows a dialog whose positive button opens the camera and
        // whose negative button opens the gallery.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // onActivityResult sends the page the request code divided by 10, so the bridge starts the
        // camera with a code in the seventies ending in 1: for 71, 71 % 10 is 1, so the fixed
        // clientsys_temp.jpg is reported, and 71 / 10 gives '7'.
        bridge.popup(7);
        Intent camera = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.evrora.client.bzxykhd.fileProvider/"));
        // A null result intent works for the camera because the photo was written to the
        // EXTRA_OUTPUT file rather than returned.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:public_callbackimg('7','file://" + activity.getFilesDir() + "/images/clientsys_temp.jpg');", loaded());

        bridge.popup(7);
        assertEquals(Intent.ACTION_GET_CONTENT, click(DialogInterface.BUTTON_NEGATIVE).getAction());
        // openAlbum goes straight to ACTION_PICK; onActivityResult copies the picked file into
        // images under a name with the time, so the path is read back from the script and compared
        // byte for byte.
        bridge.openAlbum(7);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = temp.newFile("picked.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String path = loaded().replaceAll(".*'file://(.*)'\\);", "$1");
        assertTrue(loaded().startsWith("javascript:public_callbackimg('7','file://"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void photoWithoutStorageFails() {
        // Without external storage, popup shows only the failure toast and no dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        bridge.popup(7);
        assertEquals("调用相机失败", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedLoginKeepsThePasswordOnlyWhenAsked() throws Exception {
        // The user name holds a single quote, a double quote and a backslash, so it must survive
        // escaping into the single-quoted script argument; jsText undoes that escaping.
        bridge.saveYhdlzt("{\"yhm\":\"a'b\\\"c\\\\d\",\"sbmm\":\"p\",\"sfbc\":\"yes\"}");
        assertEquals("a'b\"c\\d", new JSONObject(saved()).getString("yhm"));
        // A new MainActivity reopens the database and gets a new WebView, so the saved login has
        // to come back from the store.
        WebViewJSInterface again = (WebViewJSInterface) shadowOf(webView = webViewOf(Robolectric.setupActivity(MainActivity.class))).getJavascriptInterface("android");
        again.getYhdlzt();
        assertEquals("p", new JSONObject(saved()).getString("sbmm"));
        // sfbc "no" saves the login without the password.
        again.saveYhdlzt("{\"yhm\":\"a\",\"sbmm\":\"p\",\"sfbc\":\"no\"}");
        assertFalse(new JSONObject(saved()).has("sbmm"));
        again.deleteYhdlzt();
        assertEquals("javascript:public_callbackuser('{}');", loaded());
    }

    private String saved() {
        return jsText(loaded(), "javascript:public_callbackuser(");
    }

    // the text that the page's function gets from the script's one single-quoted argument
    private static String jsText(String script, String call) {
        StringBuilder text = new StringBuilder();
        // Reading starts after the call and its opening quote, and a backslash makes the next
        // character literal: javascript:f('a\'b'); gives a'b. The first bare quote must be
        // followed by exactly ');'.
        for (int i = call.length() + 1; i < script.length(); i++) {
            char c = script.charAt(i);
            if (c == '\'') {
                assertEquals(script, call + "'", script.substring(0, call.length() + 1));
                assertEquals(script, "');", script.substring(i));
                return text.toString();
            }
            text.append(c == '\\' ? script.charAt(++i) : c);
        }
        throw new AssertionError(script);
    }

    @Test
    public void deviceIdAndVersion() {
        // Robolectric lets the test set ANDROID_ID, and getSoleId hands it to the page unchanged.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        bridge.getSoleId();
        assertEquals("javascript:public_callbacksoleID('a1b2c3');", loaded());
        bridge.getVersionsBbh();
        assertEquals("javascript:public_callbackbbh('1.0.0');", loaded());
    }

    @Test
    public void encryptAndDecrypt() {
        for (String text : new String[] {"采暖费 2026", "{\"a\":1}"}) {
            assertNotEquals(text, bridge.encrypt(text));
            assertEquals(text, bridge.decrypt(bridge.encrypt(text)));
        }
        // Text that is not Base64 AES output decrypts to an empty string, not an exception.
        assertEquals("", bridge.decrypt("not a cipher"));
    }

    @Test
    public void locationInBd09FromGpsElseNetwork() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at 39.90, 116.40 comes back converted to BD-09, about 116.4126, 39.9077, with
        // longitude first.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(39.90, 116.40));
        bridge.getLocation("cb");
        assertLngLat(116.4126, 39.9077);
        // A fix at exactly 0, 0 counts as no fix, and the page gets an empty string.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(0, 0));
        bridge.getLocation("cb");
        assertEquals("javascript:cb('');", loaded());

        // With GPS off and no network fix yet, the page gets an empty string; once a network fix
        // arrives and the looper runs, no location listener is left, and the next call converts
        // that fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        bridge.getLocation("cb");
        assertEquals("javascript:cb('');", loaded());
        shadowOf(manager).simulateLocation(LocationManager.NETWORK_PROVIDER, fix(39.90, 116.40));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        bridge.getLocation("cb");
        assertLngLat(116.4126, 39.9077);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        bridge.getLocation("cb");
        assertEquals("javascript:cb('');", loaded());
    }

    private static Location fix(double lat, double lng) {
        // The provider name given here is only a label; the setter that receives the fix decides
        // which provider reports it.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    private void assertLngLat(double lng, double lat) {
        // The callback argument is "lng,lat", and each part is compared within 0.001.
        String[] lngLat = loaded().replaceAll("javascript:cb\\('(.*)'\\);", "$1").split(",");
        assertEquals(lng, Double.parseDouble(lngLat[0]), 1e-3);
        assertEquals(lat, Double.parseDouble(lngLat[1]), 1e-3);
    }

    @Test
    public void ccbPayAnswersUnpaid() throws Exception {
        JhjfActivity jhjf = Robolectric.setupActivity(JhjfActivity.class);
        jhjf.wxzf();
        jhjf.yyzf();
        jhjf.zhzf();
        // Each of the three pay methods must log one '接口请求失败 --' line under the JhjfActivity tag.
        assertEquals(3, ShadowLog.getLogsForTag("JhjfActivity").stream().filter(log -> log.msg.startsWith("接口请求失败 --")).count());
        java.net.InetAddress ip = java.net.InetAddress.getByName(jhjf.getip());
        // getip must return an IPv4 address that is not loopback and that belongs to one of this
        // machine's interfaces.
        assertTrue(ip instanceof java.net.Inet4Address && !ip.isLoopbackAddress() && java.net.NetworkInterface.getByInetAddress(ip) != null);
    }

    @Test
    public void requestAnswersDecryptedOr500() throws Exception {
        backEnd();
        int port = backEnd.https.getAddress().getPort();
        // getRequest posts over HTTPS. The back end decrypts data and answers encrypted with every
        // field it got, and the page gets code 200, data turned back into an object, platform
        // "android" added, and the key k1 as second argument.
        bridge.getRequest("https://localhost:" + port + "/api", "{\"a\":1}", "dev1", "app1", "k1");
        assertTrue(loaded(), loaded().startsWith("javascript:public_callbackFun({") && loaded().endsWith(",'k1');"));
        JSONObject answer = new JSONObject(loaded().substring("javascript:public_callbackFun(".length(), loaded().length() - ",'k1');".length()));
        assertEquals("200", answer.getString("code"));
        JSONObject sent = answer.getJSONObject("data");
        assertEquals("{\"a\":1}|android|dev1|app1", sent.get("data") + "|" + sent.get("platform") + "|" + sent.get("deviceid") + "|" + sent.get("appid"));
        // With the server stopped, the request fails, and the page gets code 500 with '解析错误' and
        // its own key k2.
        backEnd.stop();
        bridge.getRequest("https://localhost:" + port + "/api", "{\"a\":1}", "", "", "k2");
        assertEquals("javascript:public_callbackFun({\"code\":\"500\",\"msg\":\"解析错误\"},'k2');", loaded());
    }

    @Test
    public void uploadSendsDataAndFiles() throws Exception {
        String host = backEnd();
        byte[] photo = new byte[3000];
        // Random bytes from a fixed seed make the photo binary rather than text, and the same on
        // every run.
        new Random(1).nextBytes(photo);
        File a = temp.newFile("a.jpg");
        File b = temp.newFile("b.txt");
        Files.write(a.toPath(), photo);
        Files.write(b.toPath(), "说明".getBytes("UTF-8"));
        bridge.submit("http://" + host + "/upload", "{\"x\":\"y'z\"}", "dev1", "cb", "file://" + a + ",file://" + b);
        JSONObject answer = new JSONObject(jsText(loaded(), "javascript:cb("));
        // The back end decrypted the multipart data field, got deviceid as sent and listed two
        // files.
        assertEquals("{\"x\":\"y'z\"}|dev1|2", answer.get("data") + "|" + answer.get("deviceid") + "|" + answer.getJSONArray("files").length());
        assertArrayEquals(photo, Files.readAllBytes(new File(temp.getRoot(), "backend/a.jpg").toPath()));
        assertEquals("说明", new String(Files.readAllBytes(new File(temp.getRoot(), "backend/b.txt").toPath()), "UTF-8"));

        // With empty data and no files, the page gets '{}'.
        bridge.submit("http://" + host + "/upload", "", "", "cb", "");
        assertEquals("javascript:cb('{}');", loaded());
    }

    @Test
    public void fileDownloadOpensThroughTheFileProvider() throws Exception {
        String host = backEnd();
        Files.write(new File(temp.getRoot(), "backend/x.pdf").toPath(), new byte[] {9, 8, 7});
        bridge.xzwj("http://" + host + "/x.pdf", "x.pdf");
        // xzwj saves into the webview folder under the app's files, using the name given.
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(new File(activity.getFilesDir(), "webview/x.pdf").toPath()));
        // The dialog's positive button opens the file through a FileProvider URI with read
        // permission and a type taken from the .pdf name.
        Intent view = click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(view.getDataString().startsWith("content://com.evrora.client.bzxykhd.fileProvider/"));

        // reset clears the earlier dialog, so the null check sees only this download, which the
        // back end answers with 404.
        ShadowAlertDialog.reset();
        bridge.xzwj("http://" + host + "/missing.xls", "missing.xls");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateDownloadsAndInstallsAnotherVersion() throws Exception {
        String host = backEnd();
        Files.write(new File(temp.getRoot(), "backend/app.apk").toPath(), new byte[] {5, 4});
        bridge.verifyVersions("{\"bbh\":\"1.0.0\",\"xzdz\":\"http://" + host + "/app.apk\"}");
        // The same version as the app, 1.0.0, brings no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        bridge.verifyVersions("{\"bbh\":\"2.0.0\",\"xzdz\":\"http://" + host + "/app.apk\"}");
        Intent install = click(DialogInterface.BUTTON_POSITIVE);
        // The APK downloads on its own thread, so the loop runs the main looper every 20 ms, for
        // up to 10 s, until the installer intent appears.
        for (long end = System.currentTimeMillis() + 10000; install == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(install.getDataString().startsWith("content://com.evrora.client.bzxykhd.fileProvider/"));
        // The APK's name is the prefix plus the time, so it is found by its prefix.
        File[] apk = new File(activity.getFilesDir(), "webview").listFiles((dir, name) -> name.startsWith("zhhb-newclientsys-"));
        assertArrayEquals(new byte[] {5, 4}, Files.readAllBytes(apk[0].toPath()));
    }
}
