// Stand-in of the CCB pay SDK: its UnionPay payment, answering unpaid (see CcbPayPlatform).
package com.ccb.ccbnetpay.platform;

public class CcbPayUnionPlatform extends CcbPayPlatform {
    CcbPayUnionPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends CcbPayPlatform.Builder {
        public Builder() {
            super("银联支付");
        }
    }
}
