/*
 * Serves three callback interfaces with one owner object. Garmin device status changes go to
 * GarminPlugin.notifyDeviceStatus with owner as the plugin, while Huawei ping results and task
 * failures treat owner as a pending Una call.
 */
package com.lorvonor.os;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.wearengine.p2p.PingCallback;

/**
 * Oyente compartido: fallos de tareas y resultado del ping de Huawei Wear
 * Engine, y cambios de estado de dispositivos Garmin. {@code kind} elige el
 * método de HuaweiWearPlugin en caso de fallo.
 */
public final class WearCallbackListener implements OnFailureListener, PingCallback, ConnectIQ.IQDeviceEventListener {

    public final int kind;
    public final Object owner;


    /**
     * The caller decides what owner is. A listener used for Garmin events needs a GarminPlugin,
     * and one used for pings or failures needs an Una, or the cast in the callback throws.
     */
    public WearCallbackListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;   // la llamada pendiente o el plugin, según el uso
    }

    @Override
    public void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status) {
        GarminPlugin.notifyDeviceStatus(
            (GarminPlugin) owner, device, status);
    }

    @Override
    public void onFailure(Exception e1) {
        // Failures are routed as follows: 0 to the auth error, 1 to the send error, 3 to the ping
        // error. Any other kind answers with an empty device list through resolveEmptyDevices.
        switch (this.kind) {
            case 0:
                HuaweiWearPlugin.onAuthError(
                    (HuaweiWearPlugin.Una) owner, e1);
                break;
            case 1:
                HuaweiWearPlugin.onSendError(
                    (HuaweiWearPlugin.Una) owner, e1);
                break;
            case 3:
                HuaweiWearPlugin.resolvePingError(
                    (HuaweiWearPlugin.Una) owner, e1);
                break;
            default:
                HuaweiWearPlugin.resolveEmptyDevices(
                    (HuaweiWearPlugin.Una) owner, e1);
                break;
        }
    }

    @Override
    public void onPingResult(int result) {
        HuaweiWearPlugin.resolvePing(
            (HuaweiWearPlugin.Una) owner, result);
    }

}
