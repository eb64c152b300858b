/* Stand-in for Huawei Wear Engine's ServiceConnectionListener (see HealthHost). */
package com.huawei.wearengine.client;

public interface ServiceConnectionListener {
    void onServiceConnect();

    void onServiceDisconnect();
}
