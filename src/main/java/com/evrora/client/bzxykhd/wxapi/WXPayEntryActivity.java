/*
 * Sends a WeChat Pay request built from the page's order fields and passes WeChat's answer back to
 * the page. start keeps the calling WebView and the app id in static fields, because WeChat
 * answers by starting this activity as a new instance. That instance's onCreate reads appId to
 * hand its intent to the SDK, and onResp writes the error code into the stored WebView and
 * finishes, so start must run first.
 */
package com.evrora.client.bzxykhd.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat Pay: start() sends the page's PayReq to WeChat; WeChat answers through this activity, its entry.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private static WebView webView;
	private static String appId;

	public static void start(Activity activity, WebView webView, String appId, String partnerId, String prepayId, String nonceStr, String sign) {
		WXPayEntryActivity.webView = webView;
		WXPayEntryActivity.appId = appId;
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, false);
		api.registerApp(appId);
		PayReq req = new PayReq();
		req.appId = appId;
		req.partnerId = partnerId;
		req.prepayId = prepayId;
		req.nonceStr = nonceStr;
		// timeStamp is in seconds since the epoch, hence the division of the milliseconds by 1000.
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		req.packageValue = "Sign=WXPay";
		req.sign = sign;
		api.sendReq(req);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, appId, false).handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	// the pay result: errCode 0 paid, -1 failed, -2 cancelled
	@Override
	public void onResp(BaseResp resp) {
		webView.loadUrl("javascript:public_callbackwxpay('" + resp.errCode + "');");
		finish();
	}
}
