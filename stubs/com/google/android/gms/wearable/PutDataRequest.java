/* Stand-in for the Data Layer's PutDataRequest (see DataLayerHost). */
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    /**
     * The flag is only stored and nothing reads it, while Play services syncs an urgent item at
     * once.
     */
    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    String getPath() {
        return path;
    }

    DataMap getDataMap() {
        return dataMap;
    }
}
