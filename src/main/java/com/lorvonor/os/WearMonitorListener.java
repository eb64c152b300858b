/*
 * Forwards each change reported by a Huawei Wear Engine monitor, with its type code, item and
 * data, to HuaweiWearPlugin.onMonitorData. The plugin, device and device id are fixed at
 * construction, so each listener stays bound to one device.
 */
package com.lorvonor.os;

import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.monitor.MonitorData;
import com.huawei.wearengine.monitor.MonitorItem;
import com.huawei.wearengine.monitor.MonitorListener;

/**
 * Reenvía a HuaweiWearPlugin los cambios que informa el monitor del reloj.
 */
public final class WearMonitorListener implements MonitorListener {

    @Override
    public final void onChanged(int type, MonitorItem item, MonitorData data) {
        HuaweiWearPlugin.onMonitorData(this.plugin, this.device, this.deviceId, type,
            item, data);
    }
    public final HuaweiWearPlugin plugin;

    public final Device device;
    public final String deviceId;


    public WearMonitorListener(HuaweiWearPlugin plugin, Device device, String deviceId) {
        this.plugin = plugin;
        this.device = device;
        this.deviceId = deviceId;
    }

}
