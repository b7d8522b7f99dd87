// Stand-in of the CCB pay SDK: its WeChat payment, answering unpaid (see CcbPayPlatform).
package com.ccb.ccbnetpay.platform;

public class CcbPayWechatPlatform extends CcbPayPlatform {
    CcbPayWechatPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends CcbPayPlatform.Builder {
        public Builder() {
            super("微信支付");
        }
    }
}
