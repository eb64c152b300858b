/* Stand-in for Google Play services' Wearable (see DataLayerHost): hands out the clients. */
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {}

    public static DataClient getDataClient(Context context) {
        return new DataClient(DataLayerHost.of(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(DataLayerHost.of(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(DataLayerHost.of(context));
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(DataLayerHost.of(context));
    }
}
