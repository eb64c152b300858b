/*
 * Connects a Capacitor web layer to paired Wear OS watches over the Wearable Data Layer. JS calls
 * that block on Data Layer tasks are queued on one background executor, and each wait is capped at
 * ESPERA_S seconds. After their argument checks, these calls resolve instead of rejecting.
 * Outgoing payloads become DataItems under a per-watch path, except pings, which are one-shot
 * messages. Incoming watch items reach JS as "mensaje" events, either live through onDataChanged
 * or on demand through pendientes, and confirmar deletes them once handled; capability changes are
 * diffed against alAlcance to emit "dispositivo" events.
 */
package com.lorvonor.os

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Puente nativo con la app de reloj Wear OS a través de la Data Layer:
 * MessageClient (ping), DataClient (envíos y lo que sube el reloj),
 * NodeClient (qué relojes hay) y CapabilityClient ("el panthera_reloj está en
 * este nodo").
 */
@CapacitorPlugin(name = "PantheraWear")
class WearPlugin : Plugin(), DataClient.OnDataChangedListener, CapabilityClient.OnCapabilityChangedListener {

    /**
     * One worker thread. Tasks.await cannot run on the main thread, and queuing every blocking
     * call here also serializes them. A dispositivos call with two waits (up to 12 s) therefore
     * delays any send queued behind it.
     */
    private val hilo: ExecutorService = Executors.newSingleThreadExecutor()

    /** Nodos con el panthera_reloj a la vista; la diferencia -> evento "dispositivo". */
    private val alAlcance = HashSet<String>()
    /**
     * Set only after both listeners were added in load. handleOnDestroy checks it before removing
     * them.
     */
    private var escuchando = false

    /**
     * If a registration throws, escuchando stays false and teardown skips removal. Explicit calls
     * still work, and only a listener added before the failure delivers live events.
     */
    override fun load() {
        try {
            Wearable.getDataClient(context).addListener(this)
            Wearable.getCapabilityClient(context).addListener(this, CAPACIDAD)
            escuchando = true
        } catch (e: Exception) {
            Log.w(TAG, "sin Data Layer: ${e.message}")
        }
    }

    /**
     * Removal errors are ignored so the executor is always shut down. Tasks already queued still
     * run, and new submissions are refused.
     */
    public override fun handleOnDestroy() {
        if (escuchando) try {
            Wearable.getDataClient(context).removeListener(this)
            Wearable.getCapabilityClient(context).removeListener(this, CAPACIDAD)
        } catch (_: Exception) {
        }
        hilo.shutdown()
    }

    // ---- Diagnóstico -----------------------------------------------------

    @PluginMethod
    fun disponible(call: PluginCall) {
        // Runs on the calling thread because this check does not block. Any result other than
        // SUCCESS reports unavailable with a fixed reason.
        val rc = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context)
        val ok = rc == ConnectionResult.SUCCESS
        call.resolve(JSObject().put("disponible", ok).put(
            "motivo",
            if (ok) "" else "sin servicios de Google Play"
        ))
    }

    @PluginMethod
    fun dispositivos(call: PluginCall) {
        // Lists every connected node first, marked appInstalada when it also advertises CAPACIDAD,
        // then adds the capability nodes that were not listed. The result always carries
        // "dispositivos", possibly empty, plus "motivo" when a query failed.
        hilo.execute {
            val out = JSObject()
            val lista = JSArray()
            val nodos = HashSet<String>()
            try {
                val conPanthera = HashSet<String>()
                try {
                    // FILTER_ALL also returns capability nodes that are not reachable now, and
                    // those feed the second loop.
                    val info = Tasks.await(
                        Wearable.getCapabilityClient(context)
                            .getCapability(CAPACIDAD, CapabilityClient.FILTER_ALL),
                        ESPERA_S.toLong(), TimeUnit.SECONDS
                    )
                    info.nodes.forEach { conPanthera.add(it.id) }

                    val visibles = Tasks.await(
                        Wearable.getNodeClient(context).connectedNodes,
                        ESPERA_S.toLong(), TimeUnit.SECONDS
                    )
                    val alcance = HashSet<String>()
                    visibles.forEach { alcance.add(it.id) }
                    // Example: connected {A, B} and capability {B, C} give A (connected, no app),
                    // B (connected, app) and C (not connected, app).
                    for (nodo in visibles) {
                        lista.put(resumen(nodo, conectado = true, appInstalada = conPanthera.contains(nodo.id)))
                        nodos.add(nodo.id)
                    }
                    // Emparejado pero apagado: no se ve ahora, y se dice sin fingir
                    // que está presente.
                    for (nodo in info.nodes) {
                        // Ids already listed are skipped, so each node appears once. Every node
                        // that reaches the next line is outside alcance, so it reports conectado
                        // false.
                        if (nodos.contains(nodo.id)) continue
                        lista.put(resumen(nodo, conectado = nodo.id in alcance, appInstalada = true))
                        nodos.add(nodo.id)
                    }
                    // Resets the baseline for onCapabilityChanged to the connected nodes just
                    // reported that have the app, as its capability events name them.
                    synchronized(alAlcance) {
                        alAlcance.clear()
                        alAlcance.addAll(alcance.intersect(conPanthera))
                    }
                } catch (e: Exception) {
                    // On a timeout or failure, any entries already added to lista are still
                    // returned alongside the reason.
                    out.put("motivo", e.message ?: "sin respuesta de la Data Layer")
                }
            } catch (e: Exception) {
                out.put("motivo", e.message ?: "error")
            }
            out.put("dispositivos", lista)
            call.resolve(out)
        }
    }

    // ---- Salida ----------------------------------------------------------

    @PluginMethod
    fun enviar(call: PluginCall) {
        // Requires both id and mensaje. If either is missing, the call rejects before any work is
        // queued.
        val nodo = call.getString("id")
        val mensaje = call.getObject("mensaje")
        if (nodo == null || mensaje == null) {
            call.reject("Faltan id o mensaje.")
            return
        }
        // tipo selects the transport and, for non-ping sends, the last path segment. An absent
        // tipo gives an empty segment.
        val tipo = mensaje.getString("tipo", "")
        // Adjuntos opcionales: van como Assets del DataItem del envío.
        val adjuntos = call.getArray("adjuntos", null)
        hilo.execute {
            val out = JSObject()
            try {
                // Pings go through MessageClient, which stores nothing. They therefore never show
                // up in pendientes and never need confirmar.
                if ("ping" == tipo) {
                    Tasks.await(
                        Wearable.getMessageClient(context)
                            .sendMessage(
                                nodo, RUTA_PING,
                                mensaje.toString().toByteArray(StandardCharsets.UTF_8)
                            ),
                        ESPERA_S.toLong(), TimeUnit.SECONDS
                    )
                    // Un mensaje vivo solo entrega si el nodo respondió: llegó.
                    out.put("estado", "entregado")
                } else {
                    // Example: node "n1" with tipo "llave" gives /panthera/para/n1/llave. A later
                    // send of the same tipo to the same node replaces that item instead of adding
                    // another.
                    val req = PutDataMapRequest.create("$PREFIJO_PARA$nodo/$tipo")
                    req.dataMap.putString("json", mensaje.toString())
                    // t: dos pedidos idénticos son dos cambios distintos del DataItem.
                    req.dataMap.putLong("t", System.currentTimeMillis())
                    // Attachments go into the same DataItem before the put. Their counts stay in
                    // the result even if the put below fails.
                    val (ponidos, fuera) = ponerAdjuntos(req, adjuntos)
                    out.put("adjuntos", ponidos)
                    out.put("adjuntosFuera", fuera)
                    // setUrgent asks for immediate sync instead of batching. Completion means the
                    // item is stored locally, not that the watch has it.
                    Tasks.await(
                        Wearable.getDataClient(context)
                            .putDataItem(req.asPutDataRequest().setUrgent()),
                        ESPERA_S.toLong(), TimeUnit.SECONDS
                    )
                    // That is why presence is checked separately: a node found in the connected
                    // set right after the put is reported "entregado", otherwise "pendiente".
                    val aqui = estaConectado(nodo)
                    out.put("estado", if (aqui) "entregado" else "pendiente")
                    out.put(
                        "motivo",
                        if (aqui) "" else "reloj fuera de alcance: lo recibirá al conectarse"
                    )
                }
            } catch (e: Exception) {
                // Any failure, including a timeout after ESPERA_S, resolves with estado "error"
                // instead of rejecting.
                out.put("estado", "error")
                out.put("motivo", e.message ?: "error")
            }
            call.resolve(out)
        }
    }

    /**
     * Los DataItems del reloj que ya estaban en la Data Layer, devueltos como
     * eventos "mensaje".
     */
    @PluginMethod
    fun pendientes(call: PluginCall) {
        hilo.execute {
            val eventos = JSArray()
            try {
                // Returns every item in the Data Layer, including those this device put under
                // PREFIJO_PARA. aEvento drops those.
                val items = Tasks.await(
                    Wearable.getDataClient(context).dataItems,
                    ESPERA_S.toLong(), TimeUnit.SECONDS
                )
                try {
                    for (item in items) aEvento(item)?.let { eventos.put(it) }
                } finally {
                    // The buffer is released even when building an event throws.
                    items.release()
                }
            } catch (e: Exception) {
                // A failure still resolves, with whatever "mensajes" were collected, possibly
                // none.
                Log.w(TAG, "no se pudieron leer los pendientes: ${e.message}")
            }
            call.resolve(JSObject().put("mensajes", eventos))
        }
    }

    /**
     * Borra de la Data Layer lo ya atendido: el resultado que subió un reloj, o
     * la llave y la revocación que se dejaron para uno.
     */
    @PluginMethod
    fun confirmar(call: PluginCall) {
        // For "resultado", idLocal names the item under PREFIJO_RESULTADO and id names the watch
        // that created it. For "estado", id is the watch whose llave and revocar items this device
        // left.
        val idLocal = call.getString("idLocal")
        val id = call.getString("id")
        val tipo = call.getString("tipo", "resultado")
        hilo.execute {
            try {
                if ("resultado" == tipo && id != null && idLocal != null) {
                    borrar(
                        Uri.Builder().scheme("wear").authority(id)
                            .path(PREFIJO_RESULTADO + idLocal)
                            .build()
                    )
                } else if ("estado" == tipo && id != null) {
                    // Items put by this device carry its own node id as host, which nodoLocal
                    // fetches. If that lookup throws, the outer catch skips both deletions.
                    borrar(
                        Uri.Builder().scheme("wear").authority(nodoLocal())
                            .path(PREFIJO_PARA + id + "/llave").build()
                    )
                    borrar(
                        Uri.Builder().scheme("wear").authority(nodoLocal())
                            .path(PREFIJO_PARA + id + "/revocar").build()
                    )
                }
            } catch (_: Exception) {
            }
            // Resolves without data whether anything was deleted or tipo matched nothing.
            call.resolve()
        }
    }

    /** Abre en el reloj la ficha de la app en Play; si no se puede, en el móvil. */
    @PluginMethod
    fun abrirTienda(call: PluginCall) {
        val id = call.getString("id")
        hilo.execute(CallbackRunner(2, id, this, call))
    }

    // ---- Entrada -----------------------------------------------------------

    override fun onDataChanged(buffer: DataEventBuffer) {
        // Only changed items become events. Deletions, such as those made by confirmar, are
        // ignored.
        for (evento in buffer) {
            if (evento.type == DataEvent.TYPE_CHANGED) {
                // With retainUntilConsumed true, Capacitor keeps the event until a JS listener
                // registers, so early messages are not dropped.
                aEvento(evento.dataItem)?.let { notifyListeners("mensaje", it, true) }
            }
        }
    }

    /**
     * Example: with alAlcance {A, B} and info {B, C}, this emits C connected and A disconnected,
     * then alAlcance becomes {B, C}.
     */
    override fun onCapabilityChanged(info: CapabilityInfo) {
        val ahora = HashSet<String>()
        info.nodes.forEach { ahora.add(it.id) }
        synchronized(alAlcance) {
            for (id in ahora) if (!alAlcance.contains(id)) avisarDispositivo(id, true)
            for (id in ArrayList(alAlcance)) if (!ahora.contains(id)) avisarDispositivo(id, false)
            alAlcance.clear()
            alAlcance.addAll(ahora)
        }
    }

    // ---- Internos ----------------------------------------------------------

    /** DataItem del reloj -> evento JS, o null si no es de los que sube a la JS. */
    private fun aEvento(item: DataItem): JSObject? {
        // A null path becomes empty, which matches neither route and yields null.
        val path = item.uri.path ?: ""
        // Only the state route and result items pass. Anything under PREFIJO_PARA, which this
        // device writes, returns null.
        val resultado = path.equals(RUTA_ESTADO) || path.startsWith(PREFIJO_RESULTADO)
        if (!resultado) return null
        // The host is the node that created the item, so the event's id is the uploading watch.
        val idLocal = item.uri.host
        if (idLocal.isNullOrEmpty()) return null
        return try {
            // A missing "json" value, or one that is not a JSON object, yields null instead of
            // throwing, so one bad item never stops the caller's loop.
            val json = DataMapItem.fromDataItem(item).dataMap.getString("json") ?: return null
            JSObject().put("id", idLocal).put("mensaje", JSONObject(json))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Pone los adjuntos (`clave` y `base64`) como Assets del DataItem del envío.
     * Devuelve `[ponidos, fuera]`; un adjunto sin clave, sin datos o imposible de
     * leer se omite con aviso y el resto sale igual. Si el total pasa de
     * [ADJUNTOS_MAX_BYTES], los clips (`video:`) también se quedan fuera.
     */
    private fun ponerAdjuntos(req: PutDataMapRequest, adjuntos: JSArray?): IntArray {
        // A null or empty list returns [0, 0] and leaves the request untouched.
        if (adjuntos == null || adjuntos.length() == 0) return intArrayOf(0, 0)
        val claves = ArrayList<String>()
        val bytes = ArrayList<ByteArray>()
        var total = 0L
        var fuera = 0
        for (i in 0 until adjuntos.length()) {
            try {
                val a = adjuntos.getJSONObject(i)
                val clave = a.optString("clave", "")
                val b64 = a.optString("base64", "")
                // A missing clave or base64 counts as fuera. Invalid base64 throws in decode and
                // is counted by the catch.
                if (clave.isEmpty() || b64.isEmpty()) { fuera++; continue }
                val raw = Base64.decode(b64, Base64.DEFAULT)
                claves.add(clave)
                bytes.add(raw)
                total += raw.size
            } catch (e: Exception) {
                fuera++
                Log.w(TAG, "adjunto que no se pudo leer: ${e.message}")
            }
        }
        // Si el lote entero no cabe, los clips se quedan fuera; lo demás sale siempre.
        val sobrepeso = total > ADJUNTOS_MAX_BYTES
        // Example: a 1 MiB photo and a 4 MiB "video:a" total 5,242,880 bytes, above 4,194,304, so
        // only the photo goes. With one empty entry earlier, the result is [1, 2].
        if (sobrepeso) Log.w(TAG, "los adjuntos pesan $total bytes: van solo las fotos")

        var ponidos = 0
        for (i in claves.indices) {
            val clave = claves[i]
            // Only keys starting with "video:" are dropped, so other attachments still go even
            // when they alone exceed the cap.
            if (sobrepeso && clave.startsWith("video:")) { fuera++; continue }
            req.dataMap.putAsset(clave, Asset.createFromBytes(bytes[i]))
            ponidos++
        }
        return intArrayOf(ponidos, fuera)
    }

    /**
     * Errors and timeouts are swallowed, so confirmar moves on to its next deletion.
     */
    private fun borrar(uri: Uri) {
        try {
            Tasks.await(Wearable.getDataClient(context).deleteDataItems(uri), ESPERA_S.toLong(), TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }

    /**
     * Uses the same retained delivery as "mensaje" events.
     */
    private fun avisarDispositivo(id: String, conectado: Boolean) {
        notifyListeners(
            "dispositivo",
            JSObject().put("id", id).put("conectado", conectado),
            true
        )
    }

    /**
     * Any failure counts as not connected, so enviar reports "pendiente", not "error", when only
     * this check fails.
     */
    private fun estaConectado(id: String): Boolean = try {
        Tasks.await(
            Wearable.getNodeClient(context).connectedNodes, ESPERA_S.toLong(), TimeUnit.SECONDS
        ).any { it.id == id }
    } catch (e: Exception) {
        false
    }

    /**
     * A null or empty displayName falls back to "Reloj Wear OS". compatible is always JSON null.
     */
    private fun resumen(nodo: Node, conectado: Boolean, appInstalada: Boolean): JSObject =
        JSObject()
            .put("id", nodo.id)
            .put("nombre", if (nodo.displayName.isNullOrEmpty()) "Reloj Wear OS" else nodo.displayName)
            .put("conectado", conectado)
            .put("appInstalada", appInstalada)
            // Sin dato de compatibilidad.
            .put("compatible", JSONObject.NULL)

    /**
     * Blocks up to ESPERA_S and throws on failure or timeout. Callers must be on hilo and handle
     * the exception.
     */
    private fun nodoLocal(): String =
        Tasks.await(Wearable.getNodeClient(context).localNode, ESPERA_S.toLong(), TimeUnit.SECONDS).id

    companion object {
        const val TAG = "PantheraWear"

        /**
         * Runs on hilo through CallbackRunner kind 2. The remote start gets its own executor: hilo
         * is blocked in the wait below, so the helper's callbacks could not run on it.
         */
        @JvmStatic
        fun runAbrirTienda(plugin: WearPlugin, id: String?, call: PluginCall) {
            var abierto = false
            if (!id.isNullOrEmpty()) {
                try {
                    // The watch is tried only when an id is given. Success means the remote start
                    // was accepted within 8 seconds.
                    val start = RemoteActivityHelper(plugin.context)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse("market://details?id=${plugin.context.packageName}"))
                    start.startRemoteActivity(intent, id).get(8L, TimeUnit.SECONDS)
                    abierto = true
                } catch (e: Exception) {
                    Log.w(TAG, "no se pudo abrir Play en el reloj: ${e.message}")
                }
            }
            // Falls back to the phone when there is no id or the remote start failed. NEW_TASK
            // lets the start work from a non-Activity context, and any failure is ignored.
            if (!abierto) try {
                plugin.context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${plugin.context.packageName}")
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                )
            } catch (_: Exception) {
            }
            call.resolve()
        }

        /** La capacidad que anuncia la app del reloj. */
        const val CAPACIDAD = "panthera_reloj"

        /**
         * Seconds any single Data Layer wait may take before it throws.
         */
        const val ESPERA_S = 6
        /**
         * This device writes under PREFIJO_PARA, while aEvento forwards only RUTA_ESTADO and items
         * under PREFIJO_RESULTADO.
         */
        private const val PREFIJO_PARA = "/panthera/para/"
        private const val RUTA_ESTADO = "/panthera/estado"
        private const val PREFIJO_RESULTADO = "/panthera/resultado/"
        private const val RUTA_PING = "/panthera/ping"

        /** Tope de bytes de los adjuntos de un envío; por encima, los clips no van. */
        const val ADJUNTOS_MAX_BYTES: Long = 4L * 1024 * 1024
    }
}
