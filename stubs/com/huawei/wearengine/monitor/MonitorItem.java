/* Stand-in for Huawei Wear Engine's MonitorItem (see HealthHost): what a monitor watches. */
package com.huawei.wearengine.monitor;

public class MonitorItem {
    public static final MonitorItem MONITOR_ITEM_CONNECTION = new MonitorItem("connectionStatus");

    private final String name;

    public MonitorItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
