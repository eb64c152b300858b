/*
 * Connects the web layer, through a Capacitor plugin, to paired Garmin watches by way of the
 * Connect IQ SDK. dispositivos lists the watches known to Garmin Connect and answers its call once:
 * with the SDK's answer or, if the SDK stays silent, with a time-out posted as CallbackRunner kind 0
 * that answers with the watches found so far. Each listed watch is registered once for status
 * changes, which reach the web as retained "dispositivo" events.
 */
package com.lorvonor.os;

import android.os.Handler;
import android.os.Looper;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/*
 * Puente con Garmin Connect IQ: los relojes Garmin emparejados y sus cambios
 * de estado.
 */
@CapacitorPlugin(name = "PantheraGarmin")
public class GarminPlugin extends Plugin {

  // tope de espera de la respuesta del SDK
  static final long ESPERA_MS = 8_000L;

  private final Handler principal = new Handler(Looper.getMainLooper());
  // Relojes ya registrados para los avisos de estado: uno por reloj.
  private final Set<Long> vigilados = new HashSet<>();

  @PluginMethod
  public void dispositivos(final PluginCall call) {
    final ArrayList<JSObject> lista = new ArrayList<>();
    final boolean[] hecho = {false};
    // Si el SDK no contesta, el temporizador responde con lo encontrado.
    principal.postDelayed(new CallbackRunner(0, hecho, lista, call), ESPERA_MS);
    final ConnectIQ sdk = ConnectIQ.getInstance(getContext());
    sdk.initialize(getContext(), new ConnectIQ.ConnectIQListener() {
      @Override
      public void onSdkReady() {
        for (IQDevice reloj : sdk.getKnownDevices()) {
          JSObject o = new JSObject();
          o.put("id", String.valueOf(reloj.getDeviceIdentifier()));
          o.put("nombre", reloj.getFriendlyName());
          o.put("conectado", sdk.getDeviceStatus(reloj) == IQDevice.IQDeviceStatus.CONNECTED);
          lista.add(o);
          if (vigilados.add(reloj.getDeviceIdentifier())) {
            sdk.registerForDeviceEvents(reloj, new WearCallbackListener(GarminPlugin.this, 0));
          }
        }
        resolveDevicesOnce(lista, hecho, call);
      }
    });
  }

  /** Answers the call once; the later of the SDK and the time-out is dropped. */
  static void resolveDevicesOnce(ArrayList<JSObject> lista, boolean[] hecho, PluginCall call) {
    if (hecho[0]) return;
    hecho[0] = true;
    JSArray relojes = new JSArray();
    for (JSObject o : lista) relojes.put(o);
    JSObject r = new JSObject();
    r.put("dispositivos", relojes);
    call.resolve(r);
  }

  static void notifyDeviceStatus(GarminPlugin plugin, IQDevice device, IQDevice.IQDeviceStatus status) {
    JSObject evento = new JSObject();
    evento.put("id", String.valueOf(device.getDeviceIdentifier()));
    evento.put("conectado", status == IQDevice.IQDeviceStatus.CONNECTED);
    plugin.notifyListeners("dispositivo", evento, true);
  }
}
