// Stand-in of the CCB pay SDK (not served by any registry): a payment service that is not here, so
// every payment answers unpaid through the listener's onFailed.
package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

public class CcbPayPlatform {
    private final Builder builder;

    CcbPayPlatform(Builder builder) {
        this.builder = builder;
    }

    public void pay() {
        builder.listener.onFailed(builder.name + "未支付: 建行支付服务不可用 (" + builder.params + ")");
    }

    public static class Builder {
        private final String name;
        private CcbPayResultListener listener;
        private String params;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setActivity(Activity activity) {
            return this;
        }

        public Builder setListener(CcbPayResultListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        public CcbPayPlatform build() {
            return new CcbPayPlatform(this);
        }
    }
}
