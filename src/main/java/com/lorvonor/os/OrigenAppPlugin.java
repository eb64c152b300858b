/*
 * Reports to the web how the app was installed and, when it counts as a Google Play app, sends
 * loads of the download page to the store listing instead. shouldOverrideLoad combines the URL
 * test esPaginaDescarga with esDeGooglePlay. esDeGooglePlay merges the manifest metadata from
 * marca with the installer from instalador, and caches the answer in dePlay. leer and abrirFicha
 * give the web the same data and the same store-opening path, which tries the store app first and
 * the browser second.
 */
package com.lorvonor.os;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Cuenta a la web cómo se ha instalado la app y, si viene de Google Play,
 * desvía la página de descarga a la ficha de la app en la tienda.
 */
@CapacitorPlugin(name = "OrigenApp")
public class OrigenAppPlugin extends Plugin {

    /**
     * Clave del metadato del manifest que dice para qué tienda se compiló
     * la app ("play" en la compilación de Google Play).
     */
    static final String META_TIENDA = "com.lorvonor.os.TIENDA";
    /** Paquete de la tienda de Google Play. */
    static final String TIENDA_PLAY = "com.android.vending";

    /** Host y ruta de la página de descarga. */
    static final String HOST_DESCARGA = "club.example";
    static final String RUTA_DESCARGA = "/descargar";

    /**
     * ¿Es la página de descarga? Exige el scheme https, el host de
     * descarga y la ruta de descarga (o una subruta suya).
     */
    public static boolean esPaginaDescarga(Uri uri) {
        String path = uri.getPath();
        return "https".equalsIgnoreCase(uri.getScheme())
            && uri.getHost() != null
            && uri.getHost().equalsIgnoreCase(HOST_DESCARGA)
            && path != null
            && (path.equals(RUTA_DESCARGA) || path.startsWith(RUTA_DESCARGA + "/"));
    }

    /**
     * ¿Viene la app de Google Play? Basta con que lo diga el metadato de la
     * tienda o con que el instalador sea Google Play. Se calcula una vez.
     */
    public boolean esDeGooglePlay() {
        // The answer is computed on the first call and kept for this plugin instance. Either
        // signal is enough and marca() is checked first, so with metadata "play" the installer is
        // never read and even a sideloaded build answers true.
        if (dePlay == null) {
            dePlay = "play".equals(marca())
                || TIENDA_PLAY.equals(instalador());
        }
        return dePlay;
    }

    private Boolean dePlay = null;

    /** Paquete que instaló la app, o null si no se puede saber. */
    private String instalador() {
        try {
            PackageManager pm = getContext().getPackageManager();
            String quien = getContext().getPackageName();
            // API 30 (R) and later read getInstallSourceInfo, and older releases use
            // getInstallerPackageName. Any exception becomes null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
               ? pm.getInstallSourceInfo(quien).getInstallingPackageName()
               : pm.getInstallerPackageName(quien);
        } catch (Exception el_instalador_resistio) {
            return null;
        }
    }

    /** Valor del metadato de la tienda, o "" si no lo hay. */
    private String marca() {
        try {
            ApplicationInfo ai = getContext().getPackageManager()
                .getApplicationInfo(getContext().getPackageName(),
                                    PackageManager.GET_META_DATA);
            // A missing bundle, a missing key or a non-string value all give "", so callers can
            // compare with "play" without a null check.
            String marca = ai.metaData != null
                ? ai.metaData.getString(META_TIENDA) : null;
            return marca != null ? marca : "";
        } catch (Exception pues_entonces_directa) {
            return "";
        }
    }

    /**
     * Si la web sirve la página de descarga, la interceptamos: en una
     * app instalada desde Google Play no va al .apk, va a la ficha de
     * la tienda. Ninguna otra URL se toca.
     */
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        // The store check runs only after the URL test passes. Returning true cancels the WebView
        // load whatever abrirFichaPlay returns, and null leaves every other URL to Capacitor's
        // default handling.
        if (url != null && esPaginaDescarga(url) && esDeGooglePlay()) {
            abrirFichaPlay();
            return true; // no se carga la página
        }
        return null;     // que decida el resto
    }

    /** Devuelve a la web el origen de la instalación. */
    @PluginMethod
    public void leer(PluginCall puesto) {
        JSObject resumen = new JSObject();
        // Installer and metadata are read again on every call, while googlePlay comes from the
        // cached dePlay. A null installer is sent as "" so every field is a string.
        String el_instalador = instalador();
        resumen.put("googlePlay", esDeGooglePlay());
        resumen.put("marca", marca());
        resumen.put("instalador", el_instalador != null ? el_instalador : "");
        puesto.resolve(resumen);
    }

    /** La web pide abrir la ficha de la app en la tienda. */
    @PluginMethod
    public void abrirFicha(PluginCall puesto) {
        JSObject resumen = new JSObject();
        resumen.put("abierta", abrirFichaPlay());
        puesto.resolve(resumen);
    }

    /** Intenta abrir algo; `true` si se pudo lanzar la actividad. */
    private boolean abrir(Intent intencion) {
        try {
            Activity actividad = getActivity();
            // Without an activity the intent starts from the plain context, which Android allows
            // only with FLAG_ACTIVITY_NEW_TASK. Any exception, such as no app handling the intent,
            // returns false.
            if (actividad != null) {
                actividad.startActivity(intencion);
            } else {
                intencion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intencion);
            }
            return true;
        } catch (Exception nueva) {
            return false;
        }
    }

    /** market:// en la app de Google Play y, si no, la misma ficha por el navegador. */
    private boolean abrirFichaPlay() {
        String paquete = getContext().getPackageName();
        Intent play = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + paquete));
        // The intent is pinned to the Play Store app, so without that app the launch fails and the
        // https listing is tried in whatever handles web links. Both URIs use the app's own
        // package as id.
        play.setPackage(TIENDA_PLAY);
        if (abrir(play)) return true;
        Intent web = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=" + paquete));
        return abrir(web);
    }
}
