package com.lorvonor.os;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Boots MainActivity as Android would and talks to its bridge the way the web layer does. */
public final class Puente {
    public final ActivityController<MainActivity> controlador;
    public final MainActivity actividad;
    public final Bridge bridge;
    private final MessageHandler handler;
    private final ShadowWebView web;
    private int siguiente = 1;

    private Puente() throws Exception {
        // Robolectric has no WebView package; Bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = controlador.get();
        bridge = actividad.getBridge();
        web = shadowOf(bridge.getWebView());
        Field campo = Bridge.class.getDeclaredField("msgHandler");
        campo.setAccessible(true);
        handler = (MessageHandler) campo.get(bridge);
    }

    public static Puente arrancar() throws Exception {
        return new Puente();
    }

    /** Posts a call as window.androidBridge.postMessage does; returns its callbackId. */
    public String enviar(String plugin, String metodo, String opciones) throws Exception {
        String id = String.valueOf(siguiente++);
        handler.postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", new JSONObject(opciones)).toString());
        esperar();
        return id;
    }

    /** Sends a call and returns the bridge's answer to it: {callbackId, success, data | error}. */
    public JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        enviar(plugin, metodo, opciones);
        return ultima();
    }

    /** Lets the plugin thread and the main looper run what is queued. */
    public void esperar() throws Exception {
        CountDownLatch hecho = new CountDownLatch(1);
        bridge.execute(hecho::countDown);
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message the native side evaluated in the WebView, as JSON. */
    public JSONObject ultima() throws Exception {
        esperar();
        String js = web.getLastEvaluatedJavascript();
        if (js == null) return null;
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
