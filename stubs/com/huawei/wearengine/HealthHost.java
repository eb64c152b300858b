/*
 * Stand-in for Huawei's Wear Engine SDK and for Huawei Health with its paired watches, none of
 * which any registry that we reach serves: the bonded watches, each connected or not, with the
 * apps installed on it; the DEVICE_MANAGER permission, asked in a dialog that is granted, refused
 * or cancelled; payloads a connected watch takes; receivers that get what a watch's app sends;
 * monitors told of connection changes; the service connection listeners. One per application,
 * with every callback on the main looper. pair, answerPermission, sendFromWatch, setConnected and
 * received are the side that tests play.
 */
package com.huawei.wearengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.monitor.MonitorData;
import com.huawei.wearengine.monitor.MonitorItem;
import com.huawei.wearengine.monitor.MonitorListener;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.Receiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HealthHost {
    /** Connection states as monitors report them. */
    public static final int CONNECTED = 2;
    public static final int DISCONNECTED = 1;

    private static HealthHost current;

    private final Context app;
    private final Map<String, Device> bonded = new LinkedHashMap<>();
    private final Set<String> connected = new HashSet<>();
    private final Map<String, Set<String>> apps = new HashMap<>();
    private final Map<String, List<String>> inbox = new HashMap<>();
    private final Set<String> granted = new HashSet<>();
    private final Map<Receiver, String[]> receivers = new LinkedHashMap<>();
    private final Map<MonitorListener, String> monitors = new LinkedHashMap<>();
    private final List<ServiceConnectionListener> services = new ArrayList<>();
    private AuthCallback dialog;
    private Permission[] asked;

    private HealthHost(Context app) {
        this.app = app;
    }

    public static synchronized HealthHost of(Context context) {
        Context app = context.getApplicationContext();
        if (current == null || current.app != app) current = new HealthHost(app);
        return current;
    }

    public static synchronized HealthHost current() {
        return current;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- What the clients ask ----

    public synchronized List<Device> bondedDevices() {
        return new ArrayList<>(bonded.values());
    }

    public synchronized boolean isConnected(String uuid) {
        return connected.contains(uuid);
    }

    public synchronized boolean hasApp(String uuid, String pkg) {
        Set<String> a = apps.get(uuid);
        return a != null && a.contains(pkg);
    }

    public synchronized boolean isGranted(Permission permission) {
        return granted.contains(permission.getName());
    }

    /** Opens the permission dialog; answerPermission closes it. */
    public synchronized void askPermission(AuthCallback callback, Permission[] permissions) {
        dialog = callback;
        asked = permissions;
    }

    /** A connected watch takes the payload. */
    public synchronized boolean take(String uuid, byte[] payload) {
        if (!isConnected(uuid)) return false;
        inbox.computeIfAbsent(uuid, k -> new ArrayList<>()).add(new String(payload, StandardCharsets.UTF_8));
        return true;
    }

    /** A receiver for a watch, for what the peer app sends (any app when peer is empty). */
    public synchronized void addReceiver(String uuid, String peer, Receiver receiver) {
        receivers.put(receiver, new String[] {uuid, peer});
    }

    public synchronized void removeReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }

    public synchronized void addMonitor(String uuid, MonitorListener listener) {
        monitors.put(listener, uuid);
    }

    public synchronized void removeMonitor(MonitorListener listener) {
        monitors.remove(listener);
    }

    /** Registering while the service is up tells the listener at once. */
    public synchronized void addService(ServiceConnectionListener listener) {
        services.add(listener);
        post(listener::onServiceConnect);
    }

    public synchronized void removeService(ServiceConnectionListener listener) {
        services.remove(listener);
    }

    // ---- Huawei Health and the watches, as tests play them ----

    public synchronized Device pair(String uuid, String name, String model, boolean on, String... installed) {
        Device device = new Device(uuid, name, model);
        bonded.put(uuid, device);
        apps.put(uuid, new HashSet<>(Arrays.asList(installed)));
        if (on) connected.add(uuid);
        return device;
    }

    /** The user's answer in the permission dialog: true grants, false refuses, null cancels. */
    public synchronized void answerPermission(Boolean grant) {
        AuthCallback callback = dialog;
        Permission[] permissions = asked;
        dialog = null;
        if (callback == null) return;
        if (grant == null) {
            post(callback::onCancel);
            return;
        }
        if (grant) {
            for (Permission p : permissions) granted.add(p.getName());
        }
        Permission[] answer = grant ? permissions : new Permission[0];
        post(() -> callback.onOk(answer));
    }

    /** The watch's app pkg sends text to the phone. */
    public synchronized void sendFromWatch(String uuid, String pkg, String text) {
        Message message = new Message.Builder().setPayload(text.getBytes(StandardCharsets.UTF_8)).build();
        for (Map.Entry<Receiver, String[]> r : receivers.entrySet()) {
            String[] to = r.getValue();
            if (to[0].equals(uuid) && (to[1].isEmpty() || to[1].equals(pkg))) {
                Receiver receiver = r.getKey();
                post(() -> receiver.onReceiveMessage(message));
            }
        }
    }

    public synchronized void setConnected(String uuid, boolean on) {
        if (on) connected.add(uuid);
        else connected.remove(uuid);
        MonitorData data = new MonitorData(on ? CONNECTED : DISCONNECTED);
        for (Map.Entry<MonitorListener, String> m : monitors.entrySet()) {
            if (!m.getValue().equals(uuid)) continue;
            MonitorListener listener = m.getKey();
            post(() -> listener.onChanged(0, MonitorItem.MONITOR_ITEM_CONNECTION, data));
        }
    }

    /** The texts a watch took. */
    public synchronized List<String> received(String uuid) {
        List<String> r = inbox.get(uuid);
        return r != null ? new ArrayList<>(r) : new ArrayList<>();
    }
}
