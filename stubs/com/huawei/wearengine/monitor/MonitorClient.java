/* Stand-in for Huawei Wear Engine's MonitorClient (see HealthHost): monitors on a watch. */
package com.huawei.wearengine.monitor;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HealthHost;
import com.huawei.wearengine.device.Device;

public class MonitorClient {
    private final HealthHost host;

    public MonitorClient(HealthHost host) {
        this.host = host;
    }

    public Task<Void> register(Device device, MonitorItem item, MonitorListener listener) {
        // The item is ignored, so the listener hears only connection changes, where Wear Engine
        // reports the item it was registered for.
        host.addMonitor(device.getUuid(), listener);
        return Task.forResult(null);
    }

    public Task<Void> unregister(MonitorListener listener) {
        host.removeMonitor(listener);
        return Task.forResult(null);
    }
}
