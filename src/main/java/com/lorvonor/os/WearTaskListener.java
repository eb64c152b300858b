/*
 * Adapts Huawei task callbacks to static HuaweiWearPlugin handlers. kind picks the handler and the
 * three Object fields hold its arguments, and a success result is always cast to Boolean.
 */
package com.lorvonor.os;

import com.getcapacitor.JSObject;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

/** Oyente de tareas de Huawei Wear Engine; {@code kind} elige a qué
 *  método de HuaweiWearPlugin va cada resultado o fallo. */
public final class WearTaskListener implements OnSuccessListener, OnFailureListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;


    /**
     * Builds kind 3, whose success goes to onInstalledCheck with first a JSObject, second an int[]
     * and third a DevicesFallback.
     */
    public WearTaskListener(JSObject device, int[] pending, DevicesFallback fin) {
        this.kind = 3;
        this.first = device;
        this.second = pending;
        this.third = fin;
    }

    /**
     * The plugin is stored in second, not first. Kind 0 sends success to onAuthChecked with third
     * an Una, and kind 1 sends failure to onReceiverError with first a String and third a
     * WearMessageReceiver.
     */
    public WearTaskListener(HuaweiWearPlugin plugin, Object first, Object third,
            int kind) {
        this.kind = kind;
        this.first = first;
        this.second = plugin;
        this.third = third;
    }

    @Override
    public void onFailure(Exception e1) {
        switch (kind) {
            case 1:
                HuaweiWearPlugin.onReceiverError(
                    (HuaweiWearPlugin) this.second,
                    (String) this.first,
                    (WearMessageReceiver) this.third,
                    e1);
                break;
            // Every kind other than 1 fails into onWatchError, which reads second as the plugin
            // and third as a WearMonitorListener.
            default:
                HuaweiWearPlugin.onWatchError(
                    (HuaweiWearPlugin) this.second,
                    (String) this.first,
                    (WearMonitorListener) this.third,
                    e1);

                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0:
                HuaweiWearPlugin.onAuthChecked(
                    (HuaweiWearPlugin) this.second,
                    (JSObject) this.first,
                    (HuaweiWearPlugin.Una) this.third,
                    (Boolean) result);
                break;
            default:
                HuaweiWearPlugin.onInstalledCheck(
                    (JSObject) this.first,
                    (int[]) this.second,
                    (DevicesFallback) this.third,
                    (Boolean) result);

                break;
        }
    }

}
