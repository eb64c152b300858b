/* Stand-in for the Data Layer's DataMap (see DataLayerHost). */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no getLong or other typed getter but string and asset, unlike the Play services
 * DataMap.
 */
public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }
}
