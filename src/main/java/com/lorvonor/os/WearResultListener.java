/*
 * Adapts Huawei task callbacks to static HuaweiWearPlugin handlers, with first and second holding
 * the handler's arguments. kind matters only on failure: 0 goes to onSituationError and 2 to
 * onSituationFailed, both with a JSObject and an Una, and any other value goes to onInstalledError
 * with an int[] and a DevicesFallback. Success ignores kind and always calls onHasDevices with the
 * result cast to Boolean.
 */
package com.lorvonor.os;

import com.getcapacitor.JSObject;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

/**
 * Oyente de tareas de Huawei Wear Engine; {@code kind} elige a qué método
 * de HuaweiWearPlugin va cada fallo.
 */
public final class WearResultListener implements OnFailureListener, OnSuccessListener {
    public final int kind;
    public final Object first;
    public final Object second;


    public WearResultListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onFailure(Exception e1) {
        switch (kind) {
            case 0:
                HuaweiWearPlugin.onSituationError(
                    (JSObject) this.first,
                    (HuaweiWearPlugin.Una) this.second,
                    e1);
                break;
            case 2:
                HuaweiWearPlugin.onSituationFailed(
                    (JSObject) this.first,
                    (HuaweiWearPlugin.Una) this.second,
                    e1);
                break;
            default:
                HuaweiWearPlugin.onInstalledError(
                    (int[]) this.first,
                    (DevicesFallback) this.second,
                    e1);
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        HuaweiWearPlugin.onHasDevices(
            (JSObject) this.first,
            (HuaweiWearPlugin.Una) this.second,
            (Boolean) result);
    }

}
