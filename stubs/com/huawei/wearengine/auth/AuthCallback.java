/* Stand-in for Huawei Wear Engine's AuthCallback (see HealthHost): the permission dialog's answer. */
package com.huawei.wearengine.auth;

public interface AuthCallback {
    void onOk(Permission[] permissions);

    void onCancel();
}
