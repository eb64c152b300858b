/* Stand-in for the Data Layer's DataClient (see DataLayerHost): this phone's data items. */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DataClient {

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer buffer);
    }

    private final DataLayerHost host;

    DataClient(DataLayerHost host) {
        this.host = host;
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        host.addDataListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(host.removeDataListener(listener));
    }

    /** The item is put under this phone's node. */
    public Task<DataItem> putDataItem(PutDataRequest request) {
        // The task returned here is already complete, unlike the Data Layer's, which completes
        // once Google Play services answers.
        return Tasks.forResult(host.put(DataLayerHost.LOCAL_NODE, request.getPath(), request.getDataMap()));
    }

    public Task<DataItemBuffer> getDataItems() {
        return Tasks.forResult(new DataItemBuffer(host.items()));
    }

    public Task<Integer> deleteDataItems(Uri uri) {
        return Tasks.forResult(host.delete(uri));
    }
}
