/* Stand-in for the Data Layer's NodeClient (see DataLayerHost). */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class NodeClient {
    private final DataLayerHost host;

    NodeClient(DataLayerHost host) {
        this.host = host;
    }

    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(host.connectedNodes());
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(host.localNode());
    }

    public Task<String> getCompanionPackageForNode(String nodeId) {
        if (!host.isKnown(nodeId)) return Tasks.forException(new IllegalArgumentException("unknown node " + nodeId));
        // Every known node gives the same package here, where Play services answers with the
        // companion app paired with that node.
        return Tasks.forResult(DataLayerHost.COMPANION);
    }
}
