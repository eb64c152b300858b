/*
 * Lets the web set or clear FLAG_SECURE on the activity window. activar and desactivar go through
 * cambiar, which rejects when there is no activity. Otherwise it posts ajustarVentana to the UI
 * thread, where the flag changes before the call is resolved.
 */
package com.lorvonor.os;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Marca la ventana como segura (FLAG_SECURE) o le quita la marca, según lo
 * pida la web.
 */
@CapacitorPlugin(name = "PantallaPrivada")
public class PantallaPrivadaPlugin extends Plugin {

    /**
     * Aplica el flag de superficie-privada (FLAG_SECURE) a la ventana y
     * resuelve la llamada. Tiene que correr en el hilo de la interfaz.
     */
    private static void ajustarVentana(boolean activar, Activity actividad, PluginCall llamada) {
        if (activar) {
            actividad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            actividad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Resolving after the flag change means the web's promise settles only once the window is
        // marked or unmarked.
        llamada.resolve();
    }

    /** el flujo pedido se aplica en el hilo de la interfaz, con la ventana/llamada amarrada. */
    private void cambiar(PluginCall llamada, boolean activar) {
        final Activity actividad = getActivity();
        if (actividad == null) {
            llamada.reject("Sin actividad");
            return;
        }
        // The activity is captured once, so the posted change targets the window that existed when
        // the call arrived.
        actividad.runOnUiThread(() -> ajustarVentana(activar, actividad, llamada));
    }

    /**
     * Método JS @PluginMethod. Marca la superficie como privada: la excluye de
     * las miniaturas de tareas recientes y de las capturas y grabaciones.
     */
    @PluginMethod
    public void activar(PluginCall llamada) {
        cambiar(llamada, true);
    }

    /**
     * Método JS @PluginMethod. Vuelve a exponer la superficie en las tareas
     * recientes y las capturas.
     */
    @PluginMethod
    public void desactivar(PluginCall llamada) {
        cambiar(llamada, false);
    }
}
