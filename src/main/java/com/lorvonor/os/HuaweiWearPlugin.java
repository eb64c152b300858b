/*
 * Connects the web layer, through a Capacitor plugin, to paired Huawei watches by way of Wear
 * Engine. It checks Huawei Health and permission, requests permission, lists bonded watches, pings
 * them, sends text, and relays incoming text and connection changes as events. Each JS call is
 * wrapped in an Una, which resolves the call once: with the callback's result, or with a preset
 * fallback when a timer fires. Watches found by dispositivos or by listening are cached by UUID,
 * and ping and enviar depend on that cache. A lazily built P2pClient carries the peer identity
 * that configurar sets.
 */
package com.lorvonor.os;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.wearengine.HiWear;
import com.huawei.wearengine.WearEngineException;
import com.huawei.wearengine.auth.AuthCallback;
import com.huawei.wearengine.auth.AuthClient;
import com.huawei.wearengine.auth.Permission;
import com.huawei.wearengine.client.ServiceConnectionListener;
import com.huawei.wearengine.client.WearEngineClient;
import com.huawei.wearengine.device.Device;
import com.huawei.wearengine.monitor.MonitorData;
import com.huawei.wearengine.monitor.MonitorItem;
import com.huawei.wearengine.monitor.MonitorListener;
import com.huawei.wearengine.p2p.Message;
import com.huawei.wearengine.p2p.P2pClient;
import com.huawei.wearengine.p2p.Receiver;
import com.huawei.wearengine.p2p.SendCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/*
 * Puente con Huawei Wear Engine: el hilo directo con el reloj Huawei
 * emparejado.
 */
@CapacitorPlugin(name = "PantheraHuawei")
public class HuaweiWearPlugin extends Plugin {

  private static final String TAG = "PantheraHuawei";

  // Paquete de Huawei Salud: sin ella los métodos responden con SIN_SALUD.
  static final String PAQUETE_SALUD = "com.huawei.health";
  // A dónde llevar al usuario cuando Salud no está: primero abrir la
  // instalada con PackageManager; si tampoco se puede, esta página de la
  // propia Huawei.
  static final String WEB_SALUD = "https://consumer.huawei.com/es/mobileservices/health/";

  /**
   * Fallback timeout for every Una except the one in autorizar; when it fires, the call resolves
   * with whatever fallback object was passed in.
   */
  static final long ESPERA_MS = 8_000L;        // tope de espera de cada llamada
  /**
   * Longer than ESPERA_MS because the permission dialog stays open until the user acts; on timeout
   * autorizar reports not authorized with SIN_RESPUESTA.
   */
  static final long ESPERA_AUTORIZAR_MS = 180_000L; // el usuario lee y decide
  /**
   * Checked in enviar against the UTF-8 byte length, not the character count: 600 two-byte
   * characters are 1200 bytes and are rejected.
   */
  static final int TOPE_BYTES = 1024;          // tope del texto enviado al reloj

  /**
   * Compared with MonitorData.asInt() in onMonitorData; any other value is treated as
   * disconnected.
   */
  static final int CONECTADO = 2;
  /**
   * Only a send status equal to this makes envio report ok true; every other code, including the
   * local SIN_ codes, reports false.
   */
  static final int BIEN = 207;

  /**
   * Local codes placed in the "codigo" field, alongside codes taken from WearEngineException by
   * codigoDe.
   */
  static final int SIN_SALUD = 2;
  static final int SIN_CONECTAR = 16;
  static final int SIN_RESPUESTA = 19;

  /**
   * Every timer runs on the main looper: the Una fallbacks and the 5 s cap on install probes in
   * dispositivos.
   */
  private final Handler principal = new Handler(Looper.getMainLooper());
  /**
   * Filled only by recordar and never pruned here, so relojDe keeps finding a watch after it
   * disconnects.
   */
  private final Map<String, Device> relojes = new ConcurrentHashMap<>();
  /**
   * One Receiver per watch UUID. An entry is reserved before registration and removed on
   * disconnect, on registration failure, on service disconnect and by soltarReceptores, so each
   * watch is registered at most once.
   */
  private final Map<String, Receiver> receptores = new ConcurrentHashMap<>();
  /**
   * Connection monitors per watch UUID, reserved before registration on the same terms as
   * receptores.
   */
  private final Map<String, MonitorListener> vigilantes = new ConcurrentHashMap<>();
  /**
   * Created on first use by canal() under the instance lock; configurar sets it back to null so
   * the next use rebuilds it with the new peer identity.
   */
  private P2pClient p2p;
  /**
   * Set once by vigilarServicio and released in handleOnDestroy.
   */
  private WearEngineClient servicio;
  // Paquete y huella del peer: llegan por configurar(); vacíos, no se fijan
  // en el canal.
  private volatile String paquete = "";
  private volatile String huella = "";

  // Cada llamada a Huawei puede no contestar nunca: una sola promesa por
  // llamada, resuelta por la respuesta o por su propio temporizador, lo que
  // llegue primero.
  public final class Una {
    /**
     * The JS call is only ever resolved through resolver, so exactly one of the callback and the
     * timer answers it.
     */
    private final PluginCall call;
    private boolean hecha = false;

    /**
     * The timer is posted right away and never cancelled; it simply finds hecha already set.
     * Because previa is the object that callers keep filling, a timeout returns whatever was
     * written so far.
     */
    public Una(final PluginCall call, final long ms, final JSObject previa) {
      this.call = call;
      principal.postDelayed(new Runnable() {
        @Override
        public void run() {
          resolveWith(previa);
        }
      }, ms);
    }

    /**
     * The flag is tested and set under the lock, so only the first caller goes on to call.resolve;
     * later results are dropped silently.
     */
    public void resolver(final JSObject r) {
      synchronized (this) {
        if (hecha) return;
        hecha = true;
      }
      call.resolve(r);
    }

    private void resolveWith(final JSObject previa) {
      resolver(previa);
    }
  }

  /**
   * Runs as a chain: Health check, then permission check, then the check for available devices.
   * Each step writes into previa, and any failure stores its code and resolves early. A field left
   * null means its step never completed, for example after a timeout between the two checks.
   */
  @PluginMethod
  public void situacion(final PluginCall call) {
    final JSObject previa = new JSObject();
    final boolean salud = saludInstalada();
    previa.put("salud", salud);
    previa.put("autorizado", JSONObject.NULL);
    previa.put("hayRelojes", JSONObject.NULL);
    // Starts at 0 when Health is present; a later failure overwrites it with that failure's code.
    previa.put("codigo", salud ? 0 : SIN_SALUD);
    // Without Health the call resolves at once, with no timer and no Huawei call.
    if (!salud) {
      call.resolve(previa);
      return;
    }
    final Una reply = new Una(call, ESPERA_MS, previa);
    try {
      HiWear.getAuthClient(getContext())
          .checkPermission(Permission.DEVICE_MANAGER)
          .addOnSuccessListener(new WearTaskListener(this, previa, reply, 0))
          .addOnFailureListener(new WearResultListener(0, previa, reply));
    } catch (Exception e) {
      previa.put("codigo", codigoDe(e));
      reply.resolver(previa);
    }
  }

  static void onAuthChecked(HuaweiWearPlugin plugin, JSObject previa, Una reply, Boolean ok) {
    // A null Boolean from the SDK counts as false, here and in the device check
    // below.
    previa.put("autorizado", ok != null && ok);
    try {
      WearResultListener oyente = new WearResultListener(2, previa, reply);
      HiWear.getDeviceClient(plugin.getContext())
          .hasAvailableDevices()
          .addOnSuccessListener(oyente)
          .addOnFailureListener(oyente);
    } catch (Exception e) {
      // Covers a synchronous throw from getting the device client or starting its
      // task, which the failure listener would not see.
      previa.put("codigo", codigoDe(e));
      reply.resolver(previa);
    }
  }

  static void onHasDevices(JSObject previa, Una reply, Boolean hay) {
    previa.put("hayRelojes", hay != null && hay);
    reply.resolver(previa);
  }

  static void onSituationFailed(JSObject previa, Una reply, Exception e) {
    previa.put("codigo", codigoDe(e));
    reply.resolver(previa);
  }

  static void onSituationError(JSObject previa, Una reply, Exception e) {
    onSituationFailed(previa, reply, e);
  }

  /**
   * A cancelled dialog resolves as not authorized with code 0, which tells it apart from failures
   * that carry an SDK code or SIN_RESPUESTA.
   */
  @PluginMethod
  public void autorizar(final PluginCall call) {
    if (!saludInstalada()) {
      call.resolve(autorizacion(false, SIN_SALUD));
      return;
    }
    final Una reply = new Una(call, ESPERA_AUTORIZAR_MS, autorizacion(false, SIN_RESPUESTA));
    try {
      // Con la Activity si la hay; si no, con el contexto.
      AppCompatActivity activity = getActivity();
      // HiWear.getAuthClient is given the Activity when one exists and the plain context
      // otherwise.
      AuthClient auth =
          activity != null
              ? HiWear.getAuthClient(activity)
              : HiWear.getAuthClient(getContext());
      auth.requestPermission(
              new AuthCallback() {
                @Override
                public void onOk(Permission[] permitidos) {
                  boolean concedido = false;
                  // Permission counts as granted only if DEVICE_MANAGER appears by name among the
                  // permissions returned; a null array or null entries give false.
                  if (permitidos != null) {
                    for (Permission p : permitidos) {
                      if (p != null && Permission.DEVICE_MANAGER.getName().equals(p.getName())) {
                        concedido = true;
                      }
                    }
                  }
                  // The JS call resolves before listening starts, and that listening runs with a
                  // null reply, so the caller never waits on device discovery.
                  reply.resolver(autorizacion(concedido, 0));
                  // Con el permiso recién dado se recuperan los relojes y se
                  // abre el canal.
                  if (concedido) escucharSiSePuede(null);
                }

                @Override
                public void onCancel() {
                  reply.resolver(autorizacion(false, 0));
                }
              },
              Permission.DEVICE_MANAGER)
          .addOnFailureListener(new WearCallbackListener(reply, 0));
    } catch (Exception e) {
      reply.resolver(autorizacion(false, codigoDe(e)));
    }
  }

  static void onAuthError(Una reply, Exception e) {
    reply.resolver(autorizacion(false, codigoDe(e)));
  }

  /**
   * Lists bonded watches and caches them by UUID. appInstalada stays null for disconnected
   * watches, when no peer package is configured, and when a probe fails or has not answered in
   * time.
   */
  @PluginMethod
  public void dispositivos(final PluginCall call) {
    if (!saludInstalada()) {
      call.resolve(lista(new ArrayList<JSObject>(), SIN_SALUD));
      return;
    }
    final Una reply = new Una(call, ESPERA_MS, lista(new ArrayList<JSObject>(), SIN_RESPUESTA));
    try {
      // Los bonded son los relojes ya emparejados.
      HiWear.getDeviceClient(getContext())
          .getBondedDevices()
          .addOnSuccessListener(new WearTaskCallback(this, reply, 2))
          .addOnFailureListener(new WearCallbackListener(reply, 2));
    } catch (Exception e) {
      reply.resolver(lista(new ArrayList<JSObject>(), codigoDe(e)));
    }
  }

  static void onDevicesListed(HuaweiWearPlugin plugin, final Una reply, final List<Device> encontrados) {
    final List<Device> existentes =
        encontrados != null ? encontrados : new ArrayList<Device>();
    plugin.recordar(existentes);
    final ArrayList<JSObject> resultado = new ArrayList<>();
    // A los conectados se les pregunta si tienen la app; se
    // responde cuando han contestado todos.
    final ArrayList<Device> sondeables = new ArrayList<>();
    final ArrayList<JSObject> pintables = new ArrayList<>();
    for (Device d : existentes) {
      JSObject o = new JSObject();
      o.put("id", d.getUuid());
      // A blank or whitespace-only name falls back to a fixed label, and a blank
      // model becomes an empty string.
      o.put("nombre", vacio(d.getName()) ? "Reloj Huawei" : d.getName());
      o.put("modelo", vacio(d.getModel()) ? "" : d.getModel());
      o.put("conectado", d.isConnected());
      o.put("appInstalada", JSONObject.NULL);
      resultado.add(o);
      // Only connected watches are probed, and only once configurar has set a
      // package, because isAppInstalled needs that package.
      if (d.isConnected() && !plugin.paquete.isEmpty()) {
        sondeables.add(d);
        pintables.add(o);
      }
    }
    // A one-element array so the callbacks can decrement it. With three
    // probes the count goes 3, 2, 1, 0, and the third answer, success or failure,
    // runs fin.
    final int[] pendientes = {sondeables.size()};
    // fin can run both from the 5 s timer and from the last answer; Una drops the
    // second resolve, and registrar skips watches that are already registered.
    final DevicesFallback fin = new DevicesFallback(plugin, reply, resultado, existentes);
    // With nothing to probe, the reply goes out straight away.
    if (sondeables.isEmpty()) {
      fin.run();
      return;
    }
    // Un reloj que no contesta al isAppInstalled no puede
    // dejar la lista colgada: a los 5 s respondemos sin la ✓.
    plugin.principal.postDelayed(fin, 5_000L);
    for (int i = 0; i < sondeables.size(); i++) {
      // sondeables and pintables were filled in the same step, so index i pairs each
      // watch with its own JSON row.
      final JSObject o = pintables.get(i);
      try {
        plugin.canal().isAppInstalled(sondeables.get(i), plugin.paquete)
            .addOnSuccessListener(new WearTaskListener(o, pendientes, fin))
            .addOnFailureListener(new WearResultListener(1, pendientes, fin));
      } catch (Exception e) {
        uno(pendientes, fin);
      }
    }
  }

  static void onInstalledCheck(JSObject o, int[] pendientes, DevicesFallback fin, Boolean instalada) {
    o.put("appInstalada", instalada != null && instalada);
    uno(pendientes, fin);
  }

  static void onInstalledError(int[] pendientes, DevicesFallback fin, Exception e) {
    uno(pendientes, fin);
  }

  static void resolveEmptyDevices(Una reply, Exception e) {
    reply.resolver(lista(new ArrayList<JSObject>(), codigoDe(e)));
  }

  @PluginMethod
  public void ping(final PluginCall call) {
    // Only watches already cached by dispositivos or by listening are found; an unknown or missing
    // id resolves SIN_CONECTAR without calling Huawei.
    final Device reloj = relojDe(call.getString("id"));
    if (reloj == null) {
      call.resolve(codigo(SIN_CONECTAR));
      return;
    }
    final Una reply = new Una(call, ESPERA_MS, codigo(SIN_RESPUESTA));
    try {
      WearCallbackListener oyente = new WearCallbackListener(reply, 3);
      canal()
          .ping(reloj, oyente)
          .addOnFailureListener(oyente);
    } catch (Exception e) {
      reply.resolver(codigo(codigoDe(e)));
    }
  }

  static void resolvePing(Una reply, int estado) {
    // The status from the ping callback is passed through unchanged as codigo.
    reply.resolver(codigo(estado));
  }

  static void resolvePingError(Una reply, Exception e) {
    reply.resolver(codigo(codigoDe(e)));
  }

  @PluginMethod
  public void enviar(final PluginCall call) {
    // Checks run in this order: missing text and oversized text reject the call, which are caller
    // errors, while an unknown watch resolves with SIN_CONECTAR. Health is not checked here.
    final String texto = call.getString("texto", "");
    final Device reloj = relojDe(call.getString("id"));
    if (texto == null || texto.isEmpty()) {
      call.reject("Falta el texto.");
      return;
    }
    // The same UTF-8 bytes are both measured against TOPE_BYTES and sent as the payload.
    final byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > TOPE_BYTES) {
      call.reject("El texto pasa de 1 KB.");
      return;
    }
    if (reloj == null) {
      call.resolve(envio(SIN_CONECTAR));
      return;
    }
    final Una reply = new Una(call, ESPERA_MS, envio(SIN_RESPUESTA));
    try {
      Message mensaje =
          new Message.Builder().setPayload(bytes).build();
      canal()
          .send(
              reloj,
              mensaje,
              new SendCallback() {
                @Override
                public void onSendProgress(long progreso) {}

                @Override
                public void onSendResult(int estado) {
                  reply.resolver(envio(estado));
                }
              })
          .addOnFailureListener(new WearCallbackListener(reply, 1));
    } catch (Exception e) {
      reply.resolver(envio(codigoDe(e)));
    }
  }

  static void onSendError(Una reply, Exception e) {
    reply.resolver(envio(codigoDe(e)));
  }

  @PluginMethod
  public void escuchar(final PluginCall call) {
    // Without Health the call resolves with 0 at once, without starting the service watcher.
    if (!saludInstalada()) {
      JSObject r = new JSObject();
      r.put("escuchando", 0);
      call.resolve(r); // sin Salud no hay nada que escuchar: 0, sin error
      return;
    }
    JSObject previa = new JSObject();
    previa.put("escuchando", 0);
    // Resolves with the number of bonded watches found, or 0 when permission is missing or a step
    // fails; 0 is also the fallback on timeout.
    Una reply = new Una(call, ESPERA_MS, previa);
    escucharSiSePuede(reply);
  }

  @PluginMethod
  public void configurar(final PluginCall call) {
    // Missing keys read as empty. cambia compares the new values with the old ones before they are
    // overwritten, so a call with identical values leaves the channel and the receivers untouched.
    String nuevoPaquete = call.getString("paquete", "");
    String nuevaHuella = call.getString("huella", "");
    boolean cambia = !nuevoPaquete.equals(paquete) || !nuevaHuella.equals(huella);
    paquete = nuevoPaquete;
    huella = nuevaHuella == null ? "" : nuevaHuella;
    if (cambia) {
      // El peer cambió: el p2p se crea de nuevo con la identidad nueva, y
      // cada escucha se suelta y vuelve a abrirse con los datos del peer.
      synchronized (this) {
        // Cleared under the same lock that canal() uses, so the next channel user builds a client
        // with the new package and fingerprint.
        p2p = null;
      }
      // Listening restarts only if receivers were active: existing ones are dropped, and
      // escucharSiSePuede fetches the bonded watches again and registers them.
      if (!receptores.isEmpty()) {
        soltarReceptores();
        escucharSiSePuede(null);
      }
    }
    call.resolve();
  }

  // Comprueba si Huawei Salud está instalada.
  private boolean saludInstalada() {
    // getPackageInfo throws when the package is absent, so returning true means Health is
    // installed; any exception, not only not-found, reads as absent.
    try {
      getContext().getPackageManager().getPackageInfo(PAQUETE_SALUD, 0);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @PluginMethod
  public void abrirSalud(final PluginCall call) {
    // Abre la Huawei Salud instalada; si no está, manda a su página.
    try {
      // A null launch intent means no launchable Health, so the page at WEB_SALUD is opened
      // instead.
      Intent i = getContext().getPackageManager().getLaunchIntentForPackage(PAQUETE_SALUD);
      if (i == null) {
        i = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_SALUD));
      }
      // NEW_TASK is needed because the activity is started from the plugin's context rather than
      // from an Activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception e) {
      Log.w(TAG, "no se pudo abrir Huawei Salud: " + e.getMessage());
    }
    // Always resolves, even when nothing could be opened; the failure is only logged.
    call.resolve();
  }

  /**
   * The synchronized null check means only one WearEngineClient is ever created. If creating it
   * throws, servicio stays null and a later call tries again.
   */
  private synchronized void vigilarServicio() {
    // Una sola vez en la vida del bridge: el registro devuelve la tarea que
    // avisa si no se pudo registrar el aviso de conexión.
    if (servicio != null) return;
    try {
      WearEngineClient c =
          HiWear.getWearEngineClient(
              getContext(),
              new ServiceConnectionListener() {
                @Override
                public void onServiceConnect() {
                  // Al conectar el servicio, si no hay escucha ni vigilancia,
                  // se rehace.
                  if (receptores.isEmpty() && vigilantes.isEmpty()) {
                    escucharSiSePuede(null);
                  }
                }

                @Override
                public void onServiceDisconnect() {
                  // Las altas están muertas: la próxima escucha rehidrata.
                  receptores.clear();
                  vigilantes.clear();
                }
              });
      // Assigned before the listener registration, so a failed registration is only logged and not
      // retried on later calls.
      servicio = c;
      c.registerServiceConnectionListener().addOnFailureListener(
          new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              Log.w(TAG, "sin aviso de conexión con Wear Engine: " + codigoDe(e));
            }
          });
    } catch (Exception e) {
      servicio = null;
    }
  }

  /**
   * Steps: make sure the service is watched, check permission, fetch bonded watches, then cache
   * and register each of them. reply is null for internal restarts. Every branch ends in contar,
   * so a JS escuchar call is answered even without permission.
   */
  private void escucharSiSePuede(final Una reply) {
    try {
      vigilarServicio();
      WearTaskCallback oyente = new WearTaskCallback(this, reply, 0);
      HiWear.getAuthClient(getContext())
          .checkPermission(Permission.DEVICE_MANAGER)
          .addOnSuccessListener(oyente)
          .addOnFailureListener(oyente);
    } catch (Exception e) {
      if (reply != null) contar(reply, 0);
    }
  }

  static void onBondedCheck(HuaweiWearPlugin plugin, Una reply, Boolean ok) {
    if (ok == null || !ok) {
      if (reply != null) plugin.contar(reply, 0);
      return; // sin permiso no hay canal: se queda quieto, sin error
    }
    try {
      WearTaskCallback oyente = new WearTaskCallback(plugin, reply, 1);
      HiWear.getDeviceClient(plugin.getContext())
          .getBondedDevices()
          .addOnSuccessListener(oyente)
          .addOnFailureListener(oyente);
    } catch (Exception e) {
      if (reply != null) plugin.contar(reply, 0);
    }
  }

  static void onDevicesFound(HuaweiWearPlugin plugin, Una reply, List<Device> encontrados) {
    List<Device> existentes =
        encontrados != null ? encontrados : new ArrayList<Device>();
    plugin.recordar(existentes);
    plugin.registrar(existentes);
    if (reply != null) {
      plugin.contar(reply, existentes.size());
    }
  }

  static void onListenFailed(HuaweiWearPlugin plugin, Una reply, Exception e) {
    if (reply != null) plugin.contar(reply, 0);
  }

  static void onListenError(HuaweiWearPlugin plugin, Una reply, Exception e) {
    if (reply != null) plugin.contar(reply, 0);
  }

  // Cada reloj se vigila; a los conectados además se les escucha.
  void registrar(List<Device> relojes) {
    // Repeated discovery is harmless, because vigilar and recibirDe both skip UUIDs already
    // present in their maps.
    for (Device d : relojes) {
      vigilar(d);
      if (d.isConnected()) {
        recibirDe(d);
      }
    }
  }

  // Memoriza los relojes por su id para encontrarlos luego con relojDe().
  private void recordar(List<Device> relojes) {
    for (Device d : relojes) {
      // Watches without a UUID are skipped, since relojDe could never find them; a later list with
      // the same UUID replaces the cached Device.
      if (d != null && d.getUuid() != null) {
        this.relojes.put(d.getUuid(), d);
      }
    }
  }

  /**
   * The listener is stored before registering, so a second call for the same watch returns early.
   * On failure the two-argument remove drops only this listener, never a newer one for the same
   * id.
   */
  private void vigilar(final Device reloj) {
    final String id = reloj.getUuid();
    if (id == null || vigilantes.containsKey(id)) return;
    final WearMonitorListener listener = new WearMonitorListener(this, reloj, id);
    vigilantes.put(id, listener);
    try {
      HiWear.getMonitorClient(getContext())
          .register(reloj, MonitorItem.MONITOR_ITEM_CONNECTION, listener)
          .addOnFailureListener(new WearTaskListener(this, id, listener, 2));
    } catch (Exception e) {
      vigilantes.remove(id, listener);
    }
  }

  static void onWatchError(HuaweiWearPlugin plugin, String id, WearMonitorListener listener, Exception e) {
    plugin.vigilantes.remove(id, listener);
  }

  /**
   * Only connection-state changes matter: connected starts a receiver, anything else unregisters
   * and forgets it. Either way a "dispositivo" event goes out.
   */
  static void onMonitorData(HuaweiWearPlugin plugin, Device reloj, String id, int n, MonitorItem item, MonitorData data) {
    if (item == null || data == null) return;
    if (!MonitorItem.MONITOR_ITEM_CONNECTION.getName().equals(item.getName())) return;
    boolean conectado = data.asInt() == CONECTADO;
    if (conectado) {
      plugin.recibirDe(reloj);
    } else {
      Receiver rec = plugin.receptores.remove(id);
      if (rec != null) {
        try {
          plugin.canal().unregisterReceiver(rec);
        } catch (Exception ignorado) {
        }
      }
    }
    JSObject evento = new JSObject();
    evento.put("id", id);
    evento.put("conectado", conectado);
    // The final true asks Capacitor to retain the event for listeners that attach later.
    plugin.notifyListeners("dispositivo", evento, true);
  }

  private void contar(Una reply, int cuantos) {
    // A null reply only occurs for internal restarts, where no JS call is waiting.
    if (reply == null) return; // recuentos internos: nadie espera nada
    JSObject r = new JSObject();
    r.put("escuchando", cuantos);
    reply.resolver(r);
  }

  private void recibirDe(Device reloj) {
    final String id = reloj.getUuid();
    // Same reservation pattern as vigilar: the map entry is claimed before the asynchronous
    // registration, so a second connection event does not register twice.
    if (id == null || receptores.containsKey(id)) return; // ya escucha
    final WearMessageReceiver receptor = new WearMessageReceiver(this, id);
    receptores.put(id, receptor);
    try {
      canal()
          .registerReceiver(reloj, receptor)
          // al siguiente evento se reintenta
          .addOnFailureListener(new WearTaskListener(this, id, receptor, 1));
    } catch (Exception e) {
      // A synchronous throw only releases the reservation, so a later event or escuchar can try
      // again.
      receptores.remove(id, receptor);
    }
  }

  static void onReceiverError(HuaweiWearPlugin plugin, String id, WearMessageReceiver receptor, Exception e) {
    // Removing the reservation lets the next connection event or escuchar register again; the
    // two-argument remove keeps any newer receiver.
    plugin.receptores.remove(id, receptor);
    Log.w(TAG, "no se pudo escuchar al reloj: " + codigoDe(e));
  }

  /**
   * Synchronized so that concurrent callers share one client. The peer fields are read only when
   * the client is created, which is why configurar resets p2p.
   */
  private synchronized P2pClient canal() {
    if (p2p == null) {
      p2p = HiWear.getP2pClient(getContext());
      // El paquete y la huella del peer solo se fijan si se configuraron.
      if (!paquete.isEmpty()) p2p.setPeerPkgName(paquete);
      if (!huella.isEmpty()) p2p.setPeerFingerPrint(huella);
    }
    return p2p;
  }

  // Al cerrar el puente se sueltan receptores, vigilantes y la conexión con
  // el servicio.
  @Override
  public void handleOnDestroy() {
    // Releases receivers, then monitors, then the service connection. Each unregister swallows its
    // own exception, so one failure does not stop the rest; the loops run over snapshots of the
    // map values.
    try {
      soltarReceptores();
      for (MonitorListener l : new ArrayList<>(vigilantes.values())) {
        try {
          HiWear.getMonitorClient(getContext()).unregister(l);
        } catch (Exception ignorado) {
        }
      }
      vigilantes.clear();
      if (servicio != null) {
        servicio.unregisterServiceConnectionListener();
        servicio.releaseConnection();
        servicio = null;
      }
    } catch (Exception ignorado) {
    }
  }

  private void soltarReceptores() {
    // Each unregister failure is ignored, and the map is cleared afterwards in every case.
    for (Receiver rec : new ArrayList<>(receptores.values())) {
      try {
        canal().unregisterReceiver(rec);
      } catch (Exception ignorado) {
      }
    }
    receptores.clear();
  }

  static void onMessageReceived(HuaweiWearPlugin plugin, String id, Message mensaje) {
    // Null and empty payloads produce no event.
    if (mensaje == null) return;
    byte[] datos = mensaje.getData();
    if (datos == null || datos.length == 0) return;
    JSObject evento = new JSObject();
    evento.put("id", id);
    // Decoded as UTF-8, the same encoding that enviar uses when sending, and emitted as a retained
    // "trozo" event.
    evento.put("texto", new String(datos, StandardCharsets.UTF_8));
    plugin.notifyListeners("trozo", evento, true);
  }

  private Device relojDe(String id) {
    // Only the cache is consulted: a watch never listed or listened to gives null even if it is
    // paired.
    if (id == null) return null;
    return relojes.get(id);
  }

  private static boolean vacio(String s) {
    // Whitespace-only strings count as empty.
    return s == null || s.trim().isEmpty();
  }

  private static int codigoDe(Exception e) {
    // Wear Engine errors keep their own code; any other exception maps to the generic 1.
    if (e instanceof WearEngineException) {
      return ((WearEngineException) e).getErrorCode();
    }
    return 1; // genérico
  }

  /**
   * The shape every dispositivos reply shares, timeouts and failures included: an empty array
   * still goes with a code.
   */
  static JSObject lista(List<JSObject> relojes, int codigo) {
    JSArray array = new JSArray();
    for (JSObject r : relojes) array.put(r);
    JSObject o = new JSObject();
    o.put("dispositivos", array);
    o.put("codigo", codigo);
    return o;
  }

  private static JSObject codigo(int codigo) {
    JSObject o = new JSObject();
    o.put("codigo", codigo);
    return o;
  }

  private static JSObject envio(int codigo) {
    JSObject o = new JSObject();
    // For example, envio(SIN_RESPUESTA) yields ok false with codigo 19.
    o.put("ok", codigo == BIEN);
    o.put("codigo", codigo);
    return o;
  }

  private static JSObject autorizacion(boolean autorizado, int codigo) {
    JSObject o = new JSObject();
    o.put("autorizado", autorizado);
    o.put("codigo", codigo);
    return o;
  }

  // Descuenta una respuesta, sea éxito o fallo, y con la última ejecuta fin.
  private static void uno(final int[] pendientes, final Runnable fin) {
    boolean ultimo;
    synchronized (pendientes) {
      // The decrement and the test happen under the array's lock, so two callbacks on different
      // threads cannot read the same count; fin runs outside the lock.
      ultimo = --pendientes[0] <= 0;
    }
    if (ultimo) fin.run();
  }
}
