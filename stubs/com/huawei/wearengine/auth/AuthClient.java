/* Stand-in for Huawei Wear Engine's AuthClient (see HealthHost): permission check and dialog. */
package com.huawei.wearengine.auth;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HealthHost;

public class AuthClient {
    private final HealthHost host;

    public AuthClient(HealthHost host) {
        this.host = host;
    }

    public Task<Boolean> checkPermission(Permission permission) {
        return Task.forResult(host.isGranted(permission));
    }

    public Task<Void> requestPermission(AuthCallback callback, Permission... permissions) {
        // No screen opens: the callback waits in HealthHost until a test calls answerPermission,
        // where Wear Engine shows the Huawei Health authorization screen.
        host.askPermission(callback, permissions);
        return Task.forResult(null);
    }
}
