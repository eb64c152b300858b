/* Stand-in for Huawei's com.huawei.hmf.tasks OnSuccessListener (see Task). */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
