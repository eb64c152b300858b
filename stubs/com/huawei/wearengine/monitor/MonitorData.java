/* Stand-in for Huawei Wear Engine's MonitorData (see HealthHost): the value a monitor reports. */
package com.huawei.wearengine.monitor;

public class MonitorData {
    private final int value;

    public MonitorData(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
