/* Stand-in for Huawei Wear Engine's DeviceClient (see HealthHost): the bonded watches. */
package com.huawei.wearengine.device;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HealthHost;

import java.util.List;

public class DeviceClient {
    private final HealthHost host;

    public DeviceClient(HealthHost host) {
        this.host = host;
    }

    public Task<List<Device>> getBondedDevices() {
        return Task.forResult(host.bondedDevices());
    }

    /** A watch is available when a bonded one is connected. */
    public Task<Boolean> hasAvailableDevices() {
        for (Device d : host.bondedDevices()) {
            if (host.isConnected(d.getUuid())) return Task.forResult(true);
        }
        return Task.forResult(false);
    }
}
