/* Stand-in for Huawei Wear Engine's Device (see HealthHost): a bonded watch. */
package com.huawei.wearengine.device;

import com.huawei.wearengine.HealthHost;

public class Device {
    private final String uuid;
    private final String name;
    private final String model;

    public Device(String uuid, String name, String model) {
        this.uuid = uuid;
        this.name = name;
        this.model = model;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public boolean isConnected() {
        return HealthHost.current().isConnected(uuid);
    }
}
