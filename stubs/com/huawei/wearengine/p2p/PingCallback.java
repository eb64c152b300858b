/* Stand-in for Huawei Wear Engine's PingCallback (see HealthHost). */
package com.huawei.wearengine.p2p;

public interface PingCallback {
    void onPingResult(int result);
}
