/*
 * Stand-in for Google Play services' RemoteCall in the app's minified form: accept makes the call
 * on the client and completes the task source.
 */
package com.google.android.gms.common.api.internal;

public interface u_2 {
    void accept(Object client, Object taskSource);
}
