/*
 * Drives GarminPlugin under Robolectric with a ConnectIQ the test controls through pair, setStatus
 * and setRunning. The first test checks the listing's fields and order and the "dispositivo"
 * events, including that a second listing registers no second listener. The second test holds the
 * SDK back, so the timer answers once with nothing found.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarminPluginTest {
    private final ConnectIQ garmin = ConnectIQ.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void listaLosRelojesYAvisaDeSusCambios() throws Exception {
        garmin.pair(11, "Fenix", IQDeviceStatus.CONNECTED);
        IQDevice venu = garmin.pair(22, "Venu", IQDeviceStatus.NOT_CONNECTED);
        Puente puente = Puente.arrancar();
        // Listening starts before any status change, so each later event can be collected under
        // the returned id.
        String eventos = puente.escuchar("PantheraGarmin", "dispositivo");

        JSONArray relojes = puente.llamar("PantheraGarmin", "dispositivos", "{}")
            .getJSONObject("data").getJSONArray("dispositivos");
        assertEquals(2, relojes.length());
        // The id is the device identifier as text, and conectado is true only for CONNECTED.
        assertEquals("11", relojes.getJSONObject(0).getString("id"));
        assertEquals("Fenix", relojes.getJSONObject(0).getString("nombre"));
        assertTrue(relojes.getJSONObject(0).getBoolean("conectado"));
        assertEquals("22", relojes.getJSONObject(1).getString("id"));
        assertFalse(relojes.getJSONObject(1).getBoolean("conectado"));

        garmin.setStatus(venu, IQDeviceStatus.CONNECTED);
        JSONObject evento = puente.respuesta(eventos).getJSONObject("data");
        assertEquals("22", evento.getString("id"));
        assertTrue(evento.getBoolean("conectado"));
        // A second listing registers no second listener: one change, one event.
        puente.llamar("PantheraGarmin", "dispositivos", "{}");
        garmin.setStatus(venu, IQDeviceStatus.NOT_CONNECTED);
        assertFalse(puente.respuesta(eventos).getJSONObject("data").getBoolean("conectado"));
        // No extra event is pending: vigilados already held 22, so the second listing skipped
        // registerForDeviceEvents.
        assertNull(puente.llegada(eventos));
    }

    @Test
    public void sinRespuestaDelSdkContestaElTemporizadorUnaVez() throws Exception {
        garmin.pair(11, "Fenix", IQDeviceStatus.CONNECTED);
        garmin.setRunning(false);
        Puente puente = Puente.arrancar();
        String llamada = puente.enviar("PantheraGarmin", "dispositivos", "{}");
        assertNull(puente.llegada(llamada));

        // After ESPERA_MS (8000 ms) the timer answers with lista as it stands, which is empty
        // because onSdkReady never ran.
        puente.pasar(GarminPlugin.ESPERA_MS);
        JSONObject respuesta = puente.llegada(llamada);
        assertEquals(0, respuesta.getJSONObject("data").getJSONArray("dispositivos").length());

        garmin.setRunning(true);
        // Once the SDK is ready, resolveDevicesOnce finds hecho already set and returns, so no
        // second answer arrives.
        puente.esperar();
        assertNull(puente.llegada(llamada));
    }
}
