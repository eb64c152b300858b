/*
 * Stand-in for Huawei Wear Engine's P2pClient (see HealthHost): the channel to the peer app on a
 * watch. Ping and send are answered from the watch's connection state.
 */
package com.huawei.wearengine.p2p;

import com.huawei.hmf.tasks.Task;
import com.huawei.wearengine.HealthHost;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.device.Device;

public class P2pClient {
    public static final int PING_UNREACHED = 200;
    public static final int PING_REACHED = 202;
    public static final int SEND_FAILED = 206;
    public static final int SEND_DONE = 207;
    public static final int ERROR_NOT_CONNECTED = 16;

    private final HealthHost host;
    private String peerPkgName = "";
    private String peerFingerPrint = "";

    public P2pClient(HealthHost host) {
        this.host = host;
    }

    public void setPeerPkgName(String pkg) {
        peerPkgName = pkg;
    }

    /**
     * The fingerprint is stored but never checked, where Wear Engine matches it against the watch
     * app's signature.
     */
    public void setPeerFingerPrint(String fingerPrint) {
        peerFingerPrint = fingerPrint;
    }

    public Task<Boolean> isAppInstalled(Device device, String pkg) {
        if (!host.isConnected(device.getUuid())) {
            return Task.forException(new WearEngineException(ERROR_NOT_CONNECTED));
        }
        return Task.forResult(host.hasApp(device.getUuid(), pkg));
    }

    public Task<Void> ping(Device device, PingCallback callback) {
        // A connected watch counts as reached even without the peer app, which Wear Engine reports
        // with a code of its own.
        int result = host.isConnected(device.getUuid()) ? PING_REACHED : PING_UNREACHED;
        HealthHost.post(() -> callback.onPingResult(result));
        return Task.forResult(null);
    }

    public Task<Void> send(Device device, Message message, SendCallback callback) {
        boolean taken = host.take(device.getUuid(), message.getData());
        HealthHost.post(() -> {
            if (taken) callback.onSendProgress(100);
            callback.onSendResult(taken ? SEND_DONE : SEND_FAILED);
        });
        return Task.forResult(null);
    }

    public Task<Void> registerReceiver(Device device, Receiver receiver) {
        host.addReceiver(device.getUuid(), peerPkgName, receiver);
        return Task.forResult(null);
    }

    public Task<Void> unregisterReceiver(Receiver receiver) {
        host.removeReceiver(receiver);
        return Task.forResult(null);
    }
}
