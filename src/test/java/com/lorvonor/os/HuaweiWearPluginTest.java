/*
 * Drives the plugin registered as PantheraHuawei through Puente, the way the web layer calls it.
 * HealthHost is used to pair watches, answer the permission dialog and push messages from a watch.
 * Most tests pair watches first, then call instalarSalud and autorizar so the plugin sees the
 * Health app and a granted permission, then check the data object of each answer. Events come back
 * on the callbackId that Puente.escuchar returns, so listeners are registered before the plugin's
 * own escuchar method is called. The last test repeats the main calls with the Health app absent.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.huawei.wearengine.HealthHost;
import com.huawei.wearengine.p2p.P2pClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HuaweiWearPluginTest {
    private static final String PLUGIN = "PantheraHuawei";
    private static final String APP_RELOJ = "com.lorvonor.reloj";

    /**
     * One HealthHost for the application, built per test instance; watches paired on it before the
     * bridge starts are seen by the plugin.
     */
    private final HealthHost salud = HealthHost.of(RuntimeEnvironment.getApplication());

    /** Huawei Health installed, with its launcher activity. */
    private static void instalarSalud() {
        ShadowPackageManager paquetes = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = HuaweiWearPlugin.PAQUETE_SALUD;
        paquetes.installPackage(info);
        // A package alone gives a launch intent nothing to resolve to; this activity and its
        // MAIN/LAUNCHER filter let one resolve in PAQUETE_SALUD, where abrirSalud is expected to
        // start a component.
        ComponentName inicio = new ComponentName(HuaweiWearPlugin.PAQUETE_SALUD, "com.huawei.health.Inicio");
        paquetes.addActivityIfNotPresent(inicio);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_MAIN);
        filtro.addCategory(Intent.CATEGORY_LAUNCHER);
        paquetes.addIntentFilterForActivity(inicio, filtro);
    }

    private static JSONObject datos(JSONObject respuesta) throws Exception {
        // Plugin results sit under data in the bridge answer; getJSONObject throws if the call
        // failed and the answer carries an error instead.
        return respuesta.getJSONObject("data");
    }

    /** Health, the bridge up, and autorizar answered in the dialog: true grants, null cancels. */
    private Puente autorizar(Boolean respuesta) throws Exception {
        instalarSalud();
        Puente puente = Puente.arrancar();
        // enviar, not llamar: the answer only comes after the dialog is answered, and llamar would
        // poll for it for up to 10 s and fail first.
        String llamada = puente.enviar(PLUGIN, "autorizar", "{}");
        salud.answerPermission(respuesta);
        JSONObject r = datos(puente.respuesta(llamada));
        // Boolean.TRUE.equals turns null into false, so a cancelled dialog is expected as
        // autorizado false, and codigo stays 0 for both grant and cancel.
        assertEquals(Boolean.TRUE.equals(respuesta), r.getBoolean("autorizado"));
        assertEquals(0, r.getInt("codigo"));
        return puente;
    }

    private Puente conPermiso() throws Exception {
        return autorizar(true);
    }

    @Test
    public void situacionConSaludPermisoYReloj() throws Exception {
        // Arguments are id, name, model and connected; the watch is paired before the bridge
        // starts.
        salud.pair("r1", "Watch GT", "GT4", true);
        Puente puente = conPermiso();
        JSONObject r = datos(puente.llamar(PLUGIN, "situacion", "{}"));
        assertTrue(r.getBoolean("salud"));
        assertTrue(r.getBoolean("autorizado"));
        assertTrue(r.getBoolean("hayRelojes"));
        assertEquals(0, r.getInt("codigo"));
    }

    @Test
    public void autorizarCanceladoEsCodigoCero() throws Exception {
        Puente puente = autorizar(null);
        assertFalse(datos(puente.llamar(PLUGIN, "situacion", "{}")).getBoolean("autorizado"));
    }

    @Test
    public void dispositivosConLaAppYUnoApagado() throws Exception {
        // The fifth argument names the package installed on that watch; both watches carry
        // APP_RELOJ.
        salud.pair("r1", "Watch GT", "GT4", true, APP_RELOJ);
        // A blank name and a null model test the defaults: the expected entry has the name Reloj
        // Huawei and an empty model.
        salud.pair("r2", " ", null, false, APP_RELOJ);
        Puente puente = conPermiso();
        // With this package configured (and a fingerprint), r1 is expected to report appInstalada
        // true.
        puente.llamar(PLUGIN, "configurar", "{\"paquete\":\"" + APP_RELOJ + "\",\"huella\":\"AB:CD\"}");
        JSONObject r = datos(puente.llamar(PLUGIN, "dispositivos", "{}"));
        assertEquals(0, r.getInt("codigo"));
        JSONArray relojes = r.getJSONArray("dispositivos");
        JSONObject gt = relojes.getJSONObject(0);
        assertEquals("r1", gt.getString("id"));
        assertEquals("Watch GT", gt.getString("nombre"));
        assertEquals("GT4", gt.getString("modelo"));
        assertTrue(gt.getBoolean("conectado"));
        assertTrue(gt.getBoolean("appInstalada"));
        JSONObject apagado = relojes.getJSONObject(1);
        assertEquals("Reloj Huawei", apagado.getString("nombre"));
        assertEquals("", apagado.getString("modelo"));
        assertFalse(apagado.getBoolean("conectado"));
        // For the disconnected watch appInstalada is null, not false, although APP_RELOJ was
        // paired on it.
        assertTrue(apagado.isNull("appInstalada"));
    }

    @Test
    public void pingYEnviarAUnRelojConectado() throws Exception {
        salud.pair("r1", "Watch GT", "GT4", true);
        Puente puente = conPermiso();
        puente.llamar(PLUGIN, "dispositivos", "{}");
        // A connected watch is expected to answer ping with the library's PING_REACHED code.
        assertEquals(P2pClient.PING_REACHED, datos(puente.llamar(PLUGIN, "ping", "{\"id\":\"r1\"}")).getInt("codigo"));

        JSONObject envio = datos(puente.llamar(PLUGIN, "enviar", "{\"id\":\"r1\",\"texto\":\"hola ñandú\"}"));
        assertTrue(envio.getBoolean("ok"));
        // A delivered text reports ok true with codigo 207, and the watch receives the exact
        // string, ñ included.
        assertEquals(207, envio.getInt("codigo"));
        assertEquals("hola ñandú", salud.received("r1").get(0));

        // 600 two-byte characters are 1200 bytes.
        String largo = new String(new char[600]).replace('\0', 'ñ');
        JSONObject rechazo = puente.llamar(PLUGIN, "enviar", "{\"id\":\"r1\",\"texto\":\"" + largo + "\"}");
        // The oversized text fails the whole bridge call (success false) instead of returning ok
        // false, and the received count stays at 1, so nothing reached the watch.
        assertFalse(rechazo.getBoolean("success"));
        assertEquals(1, salud.received("r1").size());
        // A call with no texto fails the same way.
        assertFalse(puente.llamar(PLUGIN, "enviar", "{\"id\":\"r1\"}").getBoolean("success"));
    }

    @Test
    public void relojDesconocidoEsSinConectar() throws Exception {
        Puente puente = conPermiso();
        // An id that was never paired gives SIN_CONECTAR from ping and as the codigo of enviar,
        // which reports ok false as data rather than failing the call.
        assertEquals(HuaweiWearPlugin.SIN_CONECTAR,
            datos(puente.llamar(PLUGIN, "ping", "{\"id\":\"nadie\"}")).getInt("codigo"));
        JSONObject envio = datos(puente.llamar(PLUGIN, "enviar", "{\"id\":\"nadie\",\"texto\":\"hola\"}"));
        assertFalse(envio.getBoolean("ok"));
        assertEquals(HuaweiWearPlugin.SIN_CONECTAR, envio.getInt("codigo"));
    }

    @Test
    public void escucharTrozosYDesconexiones() throws Exception {
        salud.pair("r1", "Watch GT", "GT4", true);
        salud.pair("r2", "Band", "B8", false);
        Puente puente = conPermiso();
        // Both listeners are registered first, since events are matched to these callbackIds.
        String trozos = puente.escuchar(PLUGIN, "trozo");
        String relojes = puente.escuchar(PLUGIN, "dispositivo");
        // r1 is connected and r2 is not, yet escuchar reports 2: one per paired watch.
        assertEquals(2, datos(puente.llamar(PLUGIN, "escuchar", "{}")).getInt("escuchando"));

        // No configurar call has been made here, yet a message from APP_RELOJ is delivered as a
        // trozo event.
        salud.sendFromWatch("r1", APP_RELOJ, "¿vienes?");
        JSONObject trozo = datos(puente.respuesta(trozos));
        assertEquals("r1", trozo.getString("id"));
        assertEquals("¿vienes?", trozo.getString("texto"));

        // Disconnecting r1 yields a dispositivo event, and a later message from r1 must not
        // produce a trozo.
        salud.setConnected("r1", false);
        JSONObject fuera = datos(puente.respuesta(relojes));
        assertEquals("r1", fuera.getString("id"));
        assertFalse(fuera.getBoolean("conectado"));
        salud.sendFromWatch("r1", APP_RELOJ, "perdido");
        // llegada does not wait: it collects what has reached the web so far and returns null if
        // no trozo is queued.
        assertEquals(null, puente.llegada(trozos));

        // The watch that comes in range starts being heard.
        salud.setConnected("r2", true);
        assertTrue(datos(puente.respuesta(relojes)).getBoolean("conectado"));
        // No further escuchar call is made before this message arrives.
        salud.sendFromWatch("r2", APP_RELOJ, "aquí");
        assertEquals("aquí", datos(puente.respuesta(trozos)).getString("texto"));
    }

    @Test
    public void configurarCambiaElPeerMientrasEscucha() throws Exception {
        salud.pair("r1", "Watch GT", "GT4", true);
        Puente puente = conPermiso();
        String trozos = puente.escuchar(PLUGIN, "trozo");
        // With com.vieja configured, a message from com.nueva is dropped.
        puente.llamar(PLUGIN, "configurar", "{\"paquete\":\"com.vieja\"}");
        puente.llamar(PLUGIN, "escuchar", "{}");
        salud.sendFromWatch("r1", "com.nueva", "antes");
        assertEquals(null, puente.llegada(trozos));

        // Reconfiguring to com.nueva while listening takes effect without calling escuchar again.
        assertTrue(puente.llamar(PLUGIN, "configurar", "{\"paquete\":\"com.nueva\"}").getBoolean("success"));
        salud.sendFromWatch("r1", "com.nueva", "después");
        assertEquals("después", datos(puente.respuesta(trozos)).getString("texto"));
    }

    @Test
    public void abrirSaludConYSinLaApp() throws Exception {
        // The Health app is not installed yet, so abrirSalud opens WEB_SALUD as the intent's data.
        Puente puente = Puente.arrancar();
        puente.llamar(PLUGIN, "abrirSalud", "{}");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HuaweiWearPlugin.WEB_SALUD, web.getDataString());

        instalarSalud();
        // Same bridge after installation: the next call starts an activity in PAQUETE_SALUD.
        // getNextStartedActivity consumes intents in order, so each check sees only its own call.
        assertTrue(puente.llamar(PLUGIN, "abrirSalud", "{}").getBoolean("success"));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(app);
        assertEquals(HuaweiWearPlugin.PAQUETE_SALUD, app.getComponent().getPackageName());
    }

    @Test
    public void sinSaludTodoEsSinSalud() throws Exception {
        // A watch is paired but the Health app is absent, so each method below is expected to
        // report SIN_SALUD.
        salud.pair("r1", "Watch GT", "GT4", true);
        Puente puente = Puente.arrancar();
        JSONObject situacion = datos(puente.llamar(PLUGIN, "situacion", "{}"));
        assertFalse(situacion.getBoolean("salud"));
        // situacion reports autorizado as null when Health is missing, while autorizar reports
        // false.
        assertTrue(situacion.isNull("autorizado"));
        assertEquals(HuaweiWearPlugin.SIN_SALUD, situacion.getInt("codigo"));
        JSONObject autorizar = datos(puente.llamar(PLUGIN, "autorizar", "{}"));
        assertFalse(autorizar.getBoolean("autorizado"));
        assertEquals(HuaweiWearPlugin.SIN_SALUD, autorizar.getInt("codigo"));
        JSONObject lista = datos(puente.llamar(PLUGIN, "dispositivos", "{}"));
        // The paired r1 is not listed, and escuchar reports 0 watches.
        assertEquals(0, lista.getJSONArray("dispositivos").length());
        assertEquals(HuaweiWearPlugin.SIN_SALUD, lista.getInt("codigo"));
        assertEquals(0, datos(puente.llamar(PLUGIN, "escuchar", "{}")).getInt("escuchando"));
    }
}
