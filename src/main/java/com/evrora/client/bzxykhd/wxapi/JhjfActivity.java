/*
 * Starts payments through the ccbnetpay SDK by three routes: the WeChat platform builder, the
 * UnionPay platform builder and the CcbMorePay singleton. Each route passes this activity as host,
 * a freshly built parameter string from getparams and the one shared listener, so every result
 * ends in the same logging callbacks. getip feeds no payment call.
 */
package com.evrora.client.bzxykhd.wxapi;

import android.app.Activity;
import android.util.Log;

import com.ccb.ccbnetpay.CcbMorePay;
import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayUnionPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.util.IPUtil;

import java.util.Map;

/**
 * 通过建行支付SDK发起微信、银联和CcbMorePay支付
 */
public class JhjfActivity extends Activity {
    private static final String TAG = "JhjfActivity";

    // 设置回调结果
  CcbPayResultListener listener = new CcbPayResultListener() {
        // 接口请求成功, 记录返回的map集合
        @Override
        public void onSuccess(Map<String, String> map) {
            Log.d(TAG,"接口请求成功 --" + map);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Logs each pair separately after the whole map was already logged at once.
                Log.d(TAG, "key --" + entry.getKey() + " value --" + entry.getValue());
            }
        }

        // 当接口请求失败时，记录相应错误信息
        @Override
        public void onFailed(String msg) {
            Log.d(TAG, "接口请求失败 --" + msg);
        }
    };

    public void wxzf() {
        // 微信支付
        new CcbPayWechatPlatform.Builder().setActivity(this).
                        setListener(listener).
                        setParams(getparams()).build().pay();
    }

    public void yyzf() {
        // 银联支付
        new CcbPayUnionPlatform.Builder().setActivity(this).
                        setListener(listener).
                        setParams(getparams()).build().pay();
    }

    public void zhzf() {
        // 通过CcbMorePay发起支付
        CcbMorePay morePay = CcbMorePay.getInstance();
        // Unlike the builder routes, the activity is handed over on the pay call itself.
        morePay.pay(this, getparams(), listener);
    }

    // 获取本机IP地址
    public String getip() {
        return IPUtil.getIPAddress();
    }

    // 返回支付所需参数
    private String getparams() {
        // Joins KEY=value pairs with '&' in fixed append order; the first pair has no leading '&'.
        StringBuffer sbParam = new StringBuffer();
        sbParam.append("MERCHANTID=" + "");
        sbParam.append("&POSID=" + "");
        sbParam.append("&BRANCHID=" + "");
        sbParam.append("&ORDERID=" + "");
        sbParam.append("&PAYMENT=" + "");
        sbParam.append("&CURCODE=01");
        sbParam.append("&REMARK1=采暖费");
        sbParam.append("&REMARK2=采暖费");
        sbParam.append("&TXCODE=520100");
        sbParam.append("&MAC=" + "");
        sbParam.append("&TYPE=1");
        sbParam.append("&PUB=");
        sbParam.append("&GATEWAY=0");
        sbParam.append("&THIRDAPPINFO=ccbdemobzxykhd");
        return sbParam.toString();
    }
}
