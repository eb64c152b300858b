/*
 * Starts the app through Puente.arrancar and sends OrigenApp.leer across the bridge with an empty
 * argument object. The reply must be a success carrying callback id "1" and data holding a
 * googlePlay key.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity boots and its bridge answers OrigenApp.leer. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void arrancaYElPuenteContesta() throws Exception {
        Puente puente = Puente.arrancar();
        JSONObject respuesta = puente.llamar("OrigenApp", "leer", "{}");
        System.out.println("OrigenApp.leer -> " + respuesta);
        assertEquals("1", respuesta.getString("callbackId"));
        assertTrue(respuesta.getBoolean("success"));
        assertTrue(respuesta.getJSONObject("data").has("googlePlay"));
    }
}
