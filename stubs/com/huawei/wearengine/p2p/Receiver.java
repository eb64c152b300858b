/* Stand-in for Huawei Wear Engine's p2p Receiver (see HealthHost). */
package com.huawei.wearengine.p2p;

public interface Receiver {
    void onReceiveMessage(Message message);
}
