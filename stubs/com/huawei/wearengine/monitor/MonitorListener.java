/* Stand-in for Huawei Wear Engine's MonitorListener (see HealthHost). */
package com.huawei.wearengine.monitor;

public interface MonitorListener {
    void onChanged(int type, MonitorItem item, MonitorData data);
}
