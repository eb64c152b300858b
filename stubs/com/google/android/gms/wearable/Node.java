/* Stand-in for the Data Layer's Node (see DataLayerHost). */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
