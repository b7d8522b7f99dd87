// Stand-in of the CCB pay SDK: its CcbMorePay payment, answering unpaid (see CcbPayPlatform).
package com.ccb.ccbnetpay;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;

public class CcbMorePay {
    private static final CcbMorePay INSTANCE = new CcbMorePay();

    public static CcbMorePay getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, String params, CcbPayResultListener listener) {
        new CcbPayPlatform.Builder("CcbMorePay").setActivity(activity).setListener(listener).setParams(params).build().pay();
    }
}
