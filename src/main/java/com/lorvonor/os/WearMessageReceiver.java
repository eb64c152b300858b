/*
 * Receives Huawei Wear Engine peer-to-peer messages for one watch. It forwards each message, with
 * the device id given at construction, to the static HuaweiWearPlugin.onMessageReceived.
 */
package com.lorvonor.os;

import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;

/** Pasa a HuaweiWearPlugin los mensajes que llegan del reloj. */
public final class WearMessageReceiver implements Receiver {
    public final String deviceId;
    public final HuaweiWearPlugin plugin;


    public WearMessageReceiver(HuaweiWearPlugin plugin, String deviceId) {
        this.plugin = plugin;
        this.deviceId = deviceId;
    }

    @Override
    public final void onReceiveMessage(Message message) {
        HuaweiWearPlugin.onMessageReceived(this.plugin, this.deviceId, message);
    }

}
