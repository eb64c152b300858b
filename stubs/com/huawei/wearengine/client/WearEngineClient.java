/* Stand-in for Huawei Wear Engine's WearEngineClient (see HealthHost): the service connection. */
package com.huawei.wearengine.client;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HealthHost;

public class WearEngineClient {
    private final HealthHost host;
    private final ServiceConnectionListener listener;

    public WearEngineClient(HealthHost host, ServiceConnectionListener listener) {
        this.host = host;
        this.listener = listener;
    }

    public Task<Void> registerServiceConnectionListener() {
        host.addService(listener);
        return Task.forResult(null);
    }

    public Task<Void> unregisterServiceConnectionListener() {
        host.removeService(listener);
        return Task.forResult(null);
    }

    /**
     * Here releasing only drops the listener, while Wear Engine also closes its service
     * connection.
     */
    public Task<Void> releaseConnection() {
        host.removeService(listener);
        return Task.forResult(null);
    }
}
