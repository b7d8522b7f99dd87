// Stand-in of the CCB pay SDK (not served by any registry): the listener its payments answer.
package com.ccb.ccbnetpay.message;

import java.util.Map;

public interface CcbPayResultListener {
    void onSuccess(Map<String, String> map);

    void onFailed(String msg);
}
