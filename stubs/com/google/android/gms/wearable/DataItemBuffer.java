/* Stand-in for the Data Layer's DataItemBuffer (see DataLayerHost). */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

/**
 * This buffer only holds a list, with no get or getCount as the Play services buffer has.
 */
public class DataItemBuffer implements Iterable<DataItem> {
    private List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    public void release() {
        items = null;
    }
}
