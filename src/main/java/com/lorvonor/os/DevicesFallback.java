/*
 * The end of HuaweiWearPlugin.dispositivos: answers the call with the listed watches, then
 * registers them. It runs after the last install probe, or from the 5 s timer.
 */
package com.lorvonor.os;

import com.getcapacitor.JSObject;
import com.huawei.wearengine.device.Device;

import java.util.ArrayList;
import java.util.List;

/** Responde a dispositivos con la lista y registra los relojes. */
public final class DevicesFallback implements Runnable {
    public final HuaweiWearPlugin plugin;
    public final HuaweiWearPlugin.Una reply;
    public final ArrayList<JSObject> resultado;
    public final List<Device> existentes;

    public DevicesFallback(HuaweiWearPlugin plugin, HuaweiWearPlugin.Una reply,
            ArrayList<JSObject> resultado, List<Device> existentes) {
        this.plugin = plugin;
        this.reply = reply;
        this.resultado = resultado;
        this.existentes = existentes;
    }

    @Override
    public void run() {
        reply.resolver(HuaweiWearPlugin.lista(resultado, 0));
        // Registration comes after the reply, so listed watches gain monitors and,
        // if connected, receivers without delaying the caller.
        plugin.registrar(existentes);
    }
}
