/*
 * Lets the web keep the screen on or release it by toggling FLAG_KEEP_SCREEN_ON on the activity
 * window. mantener and soltar both go through cambiar, which moves to the UI thread and calls
 * ajustarVentana. ajustarVentana changes the flag and only then resolves the call.
 */
package com.lorvonor.os;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Mantiene la pantalla encendida (FLAG_KEEP_SCREEN_ON en la ventana) o deja
 * que vuelva a apagarse por inactividad, según lo pida la web.
 */
@CapacitorPlugin(name = "PantallaEncendida")
public class PantallaEncendidaPlugin extends Plugin {

    /** el flujo pedido se aplica en el hilo de la interfaz, con la ventana/llamada amarrada. */
    private void cambiar(PluginCall llamada, boolean mantener) {
        final Activity actividad = getActivity();
        // When the plugin has no activity, the call is rejected at once and nothing is posted.
        if (actividad == null) {
            llamada.reject("Sin actividad");
            return;
        }
        // Window flags must change on the UI thread, so the call stays pending until the posted
        // lambda runs and resolves it.
        actividad.runOnUiThread(() -> ajustarVentana(mantener, actividad, llamada));
    }

    /**
     * Ajusta el flag de mantener-encendida en la ventana y resuelve la
     * llamada. Tiene que correr en el hilo de la interfaz.
     */
    private static void ajustarVentana(boolean mantener, Activity actividad, PluginCall llamada) {
        if (mantener) {
            actividad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            actividad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        llamada.resolve();
    }

    /**
     * Método JS @PluginMethod. Bloquea el apagado por inactividad mientras la
     * ventana de la app esté visible.
     */
    @PluginMethod
    public void mantener(PluginCall llamada) {
        cambiar(llamada, true);
    }

    /**
     * Método JS @PluginMethod. Permite el apagado por inactividad otra vez.
     */
    @PluginMethod
    public void soltar(PluginCall llamada) {
        cambiar(llamada, false);
    }
}
