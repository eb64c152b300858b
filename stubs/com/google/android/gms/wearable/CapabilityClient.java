/* Stand-in for the Data Layer's CapabilityClient (see DataLayerHost). */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo info);
    }

    private final DataLayerHost host;

    CapabilityClient(DataLayerHost host) {
        this.host = host;
    }

    public Task<CapabilityInfo> getCapability(String name, int filter) {
        return Tasks.forResult(new CapabilityInfo(name, host.nodesWith(name, filter == FILTER_REACHABLE)));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String name) {
        host.addCapabilityListener(listener, name);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String name) {
        // The capability name is ignored here, unlike the Data Layer, which removes the listener
        // only for that capability.
        return Tasks.forResult(host.removeCapabilityListener(listener));
    }
}
