/*
 * Ties a Huawei task's outcome to one pending Una call and its plugin, forwarding to static
 * HuaweiWearPlugin handlers chosen by kind.
 */
package com.lorvonor.os;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;

import java.util.List;

/**
 * Resultados y fallos de tareas de Huawei Wear Engine para una llamada
 * pendiente; {@code kind} elige el método de HuaweiWearPlugin.
 */
public final class WearTaskCallback implements OnSuccessListener, OnFailureListener {

    public final int kind;
    public final HuaweiWearPlugin.Una call;
    public final HuaweiWearPlugin plugin;

    public WearTaskCallback(HuaweiWearPlugin plugin,
                         HuaweiWearPlugin.Una call, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public void onFailure(Exception e1) {
        // Kind 1 failures go to onListenFailed; all others, including kinds 0 and 2, go to
        // onListenError.
        switch (this.kind) {
            case 1:
                HuaweiWearPlugin.onListenFailed(this.plugin, this.call, e1);
                break;
            default:
                HuaweiWearPlugin.onListenError(this.plugin, this.call, e1);
                break;
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The success result is cast by kind: 0 expects a Boolean for the bonded check, 2 a List
        // for onDevicesListed, and any other kind a List for onDevicesFound.
        switch (this.kind) {
            case 0:
                HuaweiWearPlugin.onBondedCheck(this.plugin,
                    this.call, (Boolean) result);
                break;
            case 2:
                HuaweiWearPlugin.onDevicesListed(this.plugin,
                    this.call, (List) result);
                break;
            default:
                HuaweiWearPlugin.onDevicesFound(this.plugin,
                    this.call, (List) result);
                break;
        }
    }

}
