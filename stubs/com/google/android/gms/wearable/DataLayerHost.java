/*
 * Stand-in for the Wearable Data Layer of Google Play services and the Wear OS watches paired with
 * this phone, neither of which runs here: the local node and the watch nodes, each connected or
 * not, with the capabilities each advertises; data items kept by their wear://node/path URI and
 * deleted by it; messages taken by connected nodes only; data-changed and capability-changed
 * events delivered to the listeners on the main looper. Tasks are the real play-services-tasks
 * ones. One per application. addNode, setConnected, advertise, putAsWatch and messages are the
 * side that tests play.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DataLayerHost {
    public static final String LOCAL_NODE = "telefono";
    /** The Wear OS companion app that carries remote intents to every watch. */
    public static final String COMPANION = "com.google.android.wearable.app";

    private static DataLayerHost current;

    private final Context app;
    private final Map<String, WatchNode> nodes = new LinkedHashMap<>();
    private final Set<String> connected = new HashSet<>();
    private final Map<String, Set<String>> capabilities = new HashMap<>();
    private final Map<Uri, DataItem> items = new LinkedHashMap<>();
    private final Map<String, List<String>> messages = new HashMap<>();
    private final List<DataClient.OnDataChangedListener> dataListeners = new ArrayList<>();
    private final Map<CapabilityClient.OnCapabilityChangedListener, String> capabilityListeners =
        new LinkedHashMap<>();

    private DataLayerHost(Context app) {
        this.app = app;
    }

    public static synchronized DataLayerHost of(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.app != app) current = new DataLayerHost(app);
        return current;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static final class WatchNode implements Node {
        private final String id;
        private final String displayName;

        WatchNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }

    // ---- What the clients ask ----

    synchronized Node localNode() {
        return new WatchNode(LOCAL_NODE, "");
    }

    synchronized boolean isKnown(String id) {
        return nodes.containsKey(id);
    }

    synchronized List<Node> connectedNodes() {
        List<Node> r = new ArrayList<>();
        for (WatchNode n : nodes.values()) if (connected.contains(n.getId())) r.add(n);
        return r;
    }

    synchronized Set<Node> nodesWith(String capability, boolean reachableOnly) {
        Set<Node> r = new HashSet<>();
        for (WatchNode n : nodes.values()) {
            Set<String> c = capabilities.get(n.getId());
            if (c != null && c.contains(capability) && (!reachableOnly || connected.contains(n.getId()))) {
                r.add(n);
            }
        }
        return r;
    }

    synchronized boolean take(String nodeId, String path) {
        if (!connected.contains(nodeId)) return false;
        messages.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(path);
        return true;
    }

    synchronized DataItem put(String nodeId, String path, DataMap map) {
        Uri uri = new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
        DataItem item = new DataItem(uri, map);
        items.put(uri, item);
        changed(DataEvent.TYPE_CHANGED, item);
        return item;
    }

    public synchronized List<DataItem> items() {
        return new ArrayList<>(items.values());
    }

    synchronized int delete(Uri uri) {
        DataItem item = items.remove(uri);
        if (item == null) return 0;
        changed(DataEvent.TYPE_DELETED, item);
        return 1;
    }

    synchronized void addDataListener(DataClient.OnDataChangedListener listener) {
        dataListeners.add(listener);
    }

    synchronized boolean removeDataListener(DataClient.OnDataChangedListener listener) {
        return dataListeners.remove(listener);
    }

    synchronized void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, String name) {
        capabilityListeners.put(listener, name);
    }

    synchronized boolean removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        return capabilityListeners.remove(listener) != null;
    }

    private void changed(int type, DataItem item) {
        DataEventBuffer buffer = new DataEventBuffer(Collections.singletonList(new DataEvent(type, item)));
        for (DataClient.OnDataChangedListener l : new ArrayList<>(dataListeners)) {
            post(() -> l.onDataChanged(buffer));
        }
    }

    /** Tells the listeners of each capability whose reachable nodes changed. */
    private void reachableChanged(Runnable change) {
        Map<String, Set<Node>> before = new HashMap<>();
        for (String name : capabilityListeners.values()) before.put(name, nodesWith(name, true));
        change.run();
        for (Map.Entry<CapabilityClient.OnCapabilityChangedListener, String> e : capabilityListeners.entrySet()) {
            Set<Node> now = nodesWith(e.getValue(), true);
            if (now.equals(before.get(e.getValue()))) continue;
            CapabilityInfo info = new CapabilityInfo(e.getValue(), now);
            CapabilityClient.OnCapabilityChangedListener l = e.getKey();
            post(() -> l.onCapabilityChanged(info));
        }
    }

    // ---- The watches, as tests play them ----

    public synchronized void addNode(String id, String displayName, boolean on) {
        nodes.put(id, new WatchNode(id, displayName));
        setConnected(id, on);
    }

    public synchronized void setConnected(String id, boolean on) {
        reachableChanged(() -> {
            if (on) connected.add(id);
            else connected.remove(id);
        });
    }

    /** The watch's app on node id advertises the capability. */
    public synchronized void advertise(String id, String capability) {
        reachableChanged(() -> capabilities.computeIfAbsent(id, k -> new HashSet<>()).add(capability));
    }

    /** The watch puts a data item whose "json" is the given text. */
    public synchronized void putAsWatch(String id, String path, String json) {
        DataMap map = new DataMap();
        map.putString("json", json);
        put(id, path, map);
    }

    /** The message paths a watch took. */
    public synchronized List<String> messages(String id) {
        List<String> r = messages.get(id);
        return r != null ? new ArrayList<>(r) : new ArrayList<>();
    }
}
