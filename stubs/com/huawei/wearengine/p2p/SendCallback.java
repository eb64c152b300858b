/* Stand-in for Huawei Wear Engine's SendCallback (see HealthHost). */
package com.huawei.wearengine.p2p;

public interface SendCallback {
    void onSendResult(int result);

    void onSendProgress(long progress);
}
