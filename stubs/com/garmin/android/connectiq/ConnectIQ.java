/*
 * Stand-in for Garmin's Connect IQ SDK, which no registry that we reach serves, and for Garmin
 * Connect with its paired watches: the watches it knows and their status, and status changes
 * delivered to the listeners registered for each watch. Garmin Connect answers initialize on the
 * main looper while it is up; pair, setStatus and setRunning are its side that tests play.
 */
package com.garmin.android.connectiq;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectIQ {

    public interface ConnectIQListener {
        void onSdkReady();
    }

    public interface IQDeviceEventListener {
        void onDeviceStatusChanged(IQDevice device, IQDevice.IQDeviceStatus status);
    }

    private static ConnectIQ instance;

    private final Context app;
    private final Map<Long, IQDevice> known = new LinkedHashMap<>();
    private final Map<Long, IQDevice.IQDeviceStatus> status = new HashMap<>();
    private final Map<Long, List<IQDeviceEventListener>> listeners = new HashMap<>();
    private final List<ConnectIQListener> waiting = new ArrayList<>();
    private boolean running = true;

    private ConnectIQ(Context app) {
        this.app = app;
    }

    /** One SDK per application. */
    public static synchronized ConnectIQ getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app) instance = new ConnectIQ(app);
        return instance;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Answers once Garmin Connect is up. */
    public synchronized void initialize(Context context, ConnectIQListener listener) {
        if (running) post(listener::onSdkReady);
        else waiting.add(listener);
    }

    public synchronized List<IQDevice> getKnownDevices() {
        return new ArrayList<>(known.values());
    }

    public synchronized IQDevice.IQDeviceStatus getDeviceStatus(IQDevice device) {
        IQDevice.IQDeviceStatus s = status.get(device.getDeviceIdentifier());
        return s != null ? s : IQDevice.IQDeviceStatus.NOT_PAIRED;
    }

    public synchronized void registerForDeviceEvents(IQDevice device, IQDeviceEventListener listener) {
        List<IQDeviceEventListener> l = listeners.get(device.getDeviceIdentifier());
        if (l == null) listeners.put(device.getDeviceIdentifier(), l = new ArrayList<>());
        l.add(listener);
    }

    // ---- Garmin Connect and the watches ----

    public synchronized IQDevice pair(long id, String name, IQDevice.IQDeviceStatus s) {
        IQDevice device = new IQDevice(id, name);
        known.put(id, device);
        status.put(id, s);
        return device;
    }

    public synchronized void setStatus(IQDevice device, IQDevice.IQDeviceStatus s) {
        status.put(device.getDeviceIdentifier(), s);
        List<IQDeviceEventListener> l = listeners.get(device.getDeviceIdentifier());
        if (l == null) return;
        for (IQDeviceEventListener listener : new ArrayList<>(l)) {
            post(() -> listener.onDeviceStatusChanged(device, s));
        }
    }

    /** Garmin Connect down leaves initialize unanswered; up again answers the calls waiting. */
    public synchronized void setRunning(boolean up) {
        running = up;
        if (!up) return;
        for (ConnectIQListener l : waiting) post(l::onSdkReady);
        waiting.clear();
    }
}
