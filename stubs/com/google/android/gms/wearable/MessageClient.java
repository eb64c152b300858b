/* Stand-in for the Data Layer's MessageClient (see DataLayerHost): one-shot messages. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    private final DataLayerHost host;
    private int sent;

    MessageClient(DataLayerHost host) {
        this.host = host;
    }

    /** Fails when the node isn't connected; otherwise answers the request's id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        if (!host.take(nodeId, path)) {
            return Tasks.forException(new IllegalStateException("target node not connected: " + nodeId));
        }
        return Tasks.forResult(++sent);
    }
}
