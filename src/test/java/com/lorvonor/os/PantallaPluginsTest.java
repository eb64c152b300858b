/*
 * Checks that the PantallaEncendida and PantallaPrivada plugins set and then clear one window flag
 * on MainActivity through the bridge.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PantallaPluginsTest {

    private static int banderas(Puente puente) {
        // The activity's window flags, read after each call.
        return puente.actividad.getWindow().getAttributes().flags;
    }

    /** Calls plugin.metodo and checks that the call resolves with flag set or cleared. */
    private static void comprobar(Puente puente, String plugin, String metodo, int flag, boolean puesta)
            throws Exception {
        assertTrue(puente.llamar(plugin, metodo, "{}").getBoolean("success"));
        // Masks with the one flag so other window flags don't matter: expects the flag itself when
        // set and 0 when cleared.
        assertEquals(puesta ? flag : 0, banderas(puente) & flag);
    }

    @Test
    public void mantenerYSoltarLaPantalla() throws Exception {
        Puente puente = Puente.arrancar();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // soltar is checked only after mantener has set the flag, so the clear shows up as a
        // change.
        comprobar(puente, "PantallaEncendida", "mantener", flag, true);
        comprobar(puente, "PantallaEncendida", "soltar", flag, false);
    }

    @Test
    public void activarYDesactivarLaPrivacidad() throws Exception {
        Puente puente = Puente.arrancar();
        int flag = WindowManager.LayoutParams.FLAG_SECURE;
        comprobar(puente, "PantallaPrivada", "activar", flag, true);
        comprobar(puente, "PantallaPrivada", "desactivar", flag, false);
    }
}
