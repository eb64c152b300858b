/*
 * Exercises the PantheraWear plugin through Puente against a DataLayerHost, which adds nodes,
 * advertises capabilities, stores data items and records messages. A ping goes out as a message,
 * and only a connected node receives it. Other kinds are written as data items under the phone's
 * path for the node, so a disconnected node gets them as pendiente. Items the watch writes under
 * /panthera/ are read back with pendientes or pushed as mensaje events, and confirmar acknowledges
 * them. abrirTienda sends a remote intent to the watch, or opens the web listing on the phone.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataLayerHost;
import com.google.android.gms.wearable.DataMapItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WearPluginTest {
    private static final String PLUGIN = "PantheraWear";

    /**
     * Host bound to the application; nodes added here before a bridge starts are listed by the
     * plugin.
     */
    private final DataLayerHost capa = DataLayerHost.of(RuntimeEnvironment.getApplication());

    private static JSONObject datos(JSONObject respuesta) throws Exception {
        return respuesta.getJSONObject("data");
    }

    /**
     * Item URIs as strings, in the host's order, for path checks.
     */
    private List<String> rutas() {
        List<String> r = new ArrayList<>();
        for (DataItem item : capa.items()) r.add(item.getUri().toString());
        return r;
    }

    private static String adjunto(String clave, int bytes) throws Exception {
        // NO_WRAP keeps the base64 on one line inside the JSON; the tests check only the decoded
        // length.
        return new JSONObject().put("clave", clave)
            .put("base64", Base64.encodeToString(new byte[bytes], Base64.NO_WRAP)).toString();
    }

    @Test
    public void sinServiciosDeGooglePlayNoEstaDisponible() throws Exception {
        // With no setup on the host, disponible is expected false with this exact reason.
        JSONObject r = datos(Puente.arrancar().llamar(PLUGIN, "disponible", "{}"));
        assertFalse(r.getBoolean("disponible"));
        assertEquals("sin servicios de Google Play", r.getString("motivo"));
    }

    @Test
    public void dispositivosConectadosYLejanos() throws Exception {
        capa.addNode("a", "Pixel Watch", true);
        // Empty name: the entry is expected to read Reloj Wear OS.
        capa.addNode("b", "", true);
        capa.addNode("c", "Galaxy Watch", false);
        // appInstalada follows the advertised CAPACIDAD, not the connection: c is far but
        // advertised, b is near but not.
        capa.advertise("a", WearPlugin.CAPACIDAD);
        capa.advertise("c", WearPlugin.CAPACIDAD);
        JSONArray lista = datos(Puente.arrancar().llamar(PLUGIN, "dispositivos", "{}")).getJSONArray("dispositivos");
        // Entries keep the order the nodes were added in: a, b, c.
        assertEquals(3, lista.length());
        JSONObject a = lista.getJSONObject(0), b = lista.getJSONObject(1), c = lista.getJSONObject(2);
        assertEquals("a", a.getString("id"));
        assertTrue(a.getBoolean("conectado") && a.getBoolean("appInstalada"));
        assertEquals("Reloj Wear OS", b.getString("nombre"));
        assertTrue(b.getBoolean("conectado"));
        assertFalse(b.getBoolean("appInstalada"));
        assertEquals("c", c.getString("id"));
        assertFalse(c.getBoolean("conectado"));
        assertTrue(c.getBoolean("appInstalada"));
        // compatible is null for the disconnected c.
        assertTrue(c.isNull("compatible"));
    }

    @Test
    public void enviarPingYDatosConAdjuntos() throws Exception {
        capa.addNode("a", "Pixel Watch", true);
        capa.addNode("c", "Galaxy Watch", false);
        Puente puente = Puente.arrancar();
        JSONObject ping = datos(puente.llamar(PLUGIN, "enviar", "{\"id\":\"a\",\"mensaje\":{\"tipo\":\"ping\"}}"));
        // A ping to a connected node is delivered as a message on /panthera/ping; the same ping to
        // the disconnected c reports error.
        assertEquals("entregado", ping.getString("estado"));
        assertEquals("/panthera/ping", capa.messages("a").get(0));
        assertEquals("error", datos(puente.llamar(PLUGIN, "enviar", "{\"id\":\"c\",\"mensaje\":{\"tipo\":\"ping\"}}"))
            .getString("estado"));

        // Three attachments: 1024 bytes under foto, 4 MiB (4194304 bytes) under video:clip, and 10
        // bytes with an empty key. Only foto is expected inside; the other two count as
        // adjuntosFuera.
        String adjuntos = "[" + adjunto("foto", 1024) + "," + adjunto("video:clip", 4 * 1024 * 1024) + ","
            + adjunto("", 10) + "]";
        JSONObject envio = datos(puente.llamar(PLUGIN, "enviar",
            "{\"id\":\"a\",\"mensaje\":{\"tipo\":\"llave\",\"k\":1},\"adjuntos\":" + adjuntos + "}"));
        assertEquals("entregado", envio.getString("estado"));
        assertEquals(1, envio.getInt("adjuntos"));
        assertEquals(2, envio.getInt("adjuntosFuera"));
        // The ping went out as a message, so the first data item is this llave, at the phone's
        // path for node a and type llave.
        DataItem item = capa.items().get(0);
        assertEquals("wear://telefono/panthera/para/a/llave", item.getUri().toString());
        assertEquals(1024, DataMapItem.fromDataItem(item).getDataMap().getAsset("foto").getData().length);
        assertNull(DataMapItem.fromDataItem(item).getDataMap().getAsset("video:clip"));

        // To the disconnected c the same type reports pendiente and is still stored as an item for
        // c.
        JSONObject lejos = datos(puente.llamar(PLUGIN, "enviar", "{\"id\":\"c\",\"mensaje\":{\"tipo\":\"llave\"}}"));
        assertEquals("pendiente", lejos.getString("estado"));
        assertTrue(rutas().contains("wear://telefono/panthera/para/c/llave"));

        // Without an id the call fails.
        assertFalse(puente.llamar(PLUGIN, "enviar", "{\"mensaje\":{\"tipo\":\"ping\"}}").getBoolean("success"));
    }

    @Test
    public void pendientesYConfirmar() throws Exception {
        capa.addNode("a", "Pixel Watch", true);
        Puente puente = Puente.arrancar();
        // The phone writes llave and revocar for a; the watch then writes two items under
        // /panthera/ and one outside it.
        puente.llamar(PLUGIN, "enviar", "{\"id\":\"a\",\"mensaje\":{\"tipo\":\"llave\"}}");
        puente.llamar(PLUGIN, "enviar", "{\"id\":\"a\",\"mensaje\":{\"tipo\":\"revocar\"}}");
        capa.putAsWatch("a", "/panthera/estado", "{\"bateria\":80}");
        capa.putAsWatch("a", "/panthera/resultado/r7", "{\"ok\":true}");
        capa.putAsWatch("a", "/otra/cosa", "{}");

        // Only the watch's two /panthera/ items come back, in order, each with the node id and the
        // parsed JSON.
        JSONArray mensajes = datos(puente.llamar(PLUGIN, "pendientes", "{}")).getJSONArray("mensajes");
        assertEquals(2, mensajes.length());
        assertEquals("a", mensajes.getJSONObject(0).getString("id"));
        assertEquals(80, mensajes.getJSONObject(0).getJSONObject("mensaje").getInt("bateria"));
        assertTrue(mensajes.getJSONObject(1).getJSONObject("mensaje").getBoolean("ok"));

        // confirmar with tipo resultado and idLocal r7 removes that item.
        puente.llamar(PLUGIN, "confirmar", "{\"tipo\":\"resultado\",\"id\":\"a\",\"idLocal\":\"r7\"}");
        assertFalse(rutas().contains("wear://a/panthera/resultado/r7"));
        puente.llamar(PLUGIN, "confirmar", "{\"tipo\":\"estado\",\"id\":\"a\"}");
        // Final state: the watch's estado and /otra/cosa items remain, while r7 and the phone's
        // llave and revocar items are gone.
        assertEquals(List.of("wear://a/panthera/estado", "wear://a/otra/cosa"), rutas());
    }

    @Test
    public void abrirTiendaEnElRelojYSinIdEnElMovil() throws Exception {
        capa.addNode("a", "Pixel Watch", true);
        // Collects each remote intent the receiver sees.
        List<Intent> remotos = new ArrayList<>();
        // The Wear OS companion app: takes the remote intent and answers that it went out.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                remotos.add(intent);
                ResultReceiver respuesta = intent.getParcelableExtra(
                    "com.google.android.wearable.intent.extra.RESULT_RECEIVER");
                // Answers through the receiver's binder, as another process would: Robolectric's
                // ResultReceiver.send only calls the copy's own onReceiveResult.
                try {
                    Field binder = ResultReceiver.class.getDeclaredField("mReceiver");
                    binder.setAccessible(true);
                    Object remoto = binder.get(respuesta);
                    // Answers RESULT_OK with no extras.
                    remoto.getClass().getMethod("send", int.class, Bundle.class)
                        .invoke(remoto, RemoteActivityHelper.RESULT_OK, null);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }, new IntentFilter(RemoteActivityHelper.ACTION_REMOTE_INTENT), Context.RECEIVER_EXPORTED);
        Puente puente = Puente.arrancar();

        assertTrue(puente.llamar(PLUGIN, "abrirTienda", "{\"id\":\"a\"}").getBoolean("success"));
        assertEquals(1, remotos.size());
        // The remote intent targets node a and carries the market listing, and nothing starts on
        // the phone.
        assertEquals("a", RemoteActivityHelper.getTargetNodeId(remotos.get(0)));
        assertEquals("market://details?id=com.lorvonor.os",
            RemoteActivityHelper.getTargetIntent(remotos.get(0)).getDataString());
        assertNull(shadowOf(puente.actividad).getNextStartedActivity());

        // Without an id, the phone opens the web listing itself.
        assertTrue(puente.llamar(PLUGIN, "abrirTienda", "{}").getBoolean("success"));
        assertEquals("https://play.google.com/store/apps/details?id=com.lorvonor.os",
            shadowOf(puente.actividad).getNextStartedActivity().getDataString());
    }

    @Test
    public void cambiosDelRelojLleganComoEventos() throws Exception {
        capa.addNode("a", "Pixel Watch", true);
        capa.addNode("b", "", true);
        Puente puente = Puente.arrancar();
        // Listeners come first, then dispositivos; the watch changes that follow arrive as events.
        String mensajes = puente.escuchar(PLUGIN, "mensaje");
        String relojes = puente.escuchar(PLUGIN, "dispositivo");
        puente.llamar(PLUGIN, "dispositivos", "{}");

        // A watch item under /panthera/resultado arrives as a mensaje event with the node id and
        // the parsed JSON.
        capa.putAsWatch("a", "/panthera/resultado/r1", "{\"hecho\":1}");
        JSONObject mensaje = datos(puente.respuesta(mensajes));
        assertEquals("a", mensaje.getString("id"));
        assertEquals(1, mensaje.getJSONObject("mensaje").getInt("hecho"));

        // Advertising CAPACIDAD on a yields one dispositivo event with conectado true, and llegada
        // then finds no second event.
        capa.advertise("a", WearPlugin.CAPACIDAD);
        JSONObject llega = datos(puente.respuesta(relojes));
        assertEquals("a", llega.getString("id"));
        assertTrue(llega.getBoolean("conectado"));
        assertNull(puente.llegada(relojes));
        // Disconnecting a yields another dispositivo event with conectado false.
        capa.setConnected("a", false);
        assertFalse(datos(puente.respuesta(relojes)).getBoolean("conectado"));
    }
}
