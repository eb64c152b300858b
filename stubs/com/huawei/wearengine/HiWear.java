/* Stand-in for Huawei Wear Engine's HiWear (see HealthHost): hands out the clients. */
package com.huawei.wearengine;

import android.content.Context;

import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.client.WearEngineClient;
import com.huawei.wearengine.device.DeviceClient;
import com.huawei.wearengine.monitor.MonitorClient;
import com.huawei.wearengine.p2p.P2pClient;

public final class HiWear {
    private HiWear() {}

    public static AuthClient getAuthClient(Context context) {
        return new AuthClient(HealthHost.of(context));
    }

    public static DeviceClient getDeviceClient(Context context) {
        return new DeviceClient(HealthHost.of(context));
    }

    public static P2pClient getP2pClient(Context context) {
        return new P2pClient(HealthHost.of(context));
    }

    public static MonitorClient getMonitorClient(Context context) {
        return new MonitorClient(HealthHost.of(context));
    }

    public static WearEngineClient getWearEngineClient(Context context, ServiceConnectionListener listener) {
        return new WearEngineClient(HealthHost.of(context), listener);
    }
}
