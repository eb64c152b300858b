package com.lorvonor.os;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** Boots MainActivity as Android would and talks to its bridge the way the web layer does. */
public final class Puente {
    public final ActivityController<MainActivity> controlador;
    public final MainActivity actividad;
    public final Bridge bridge;
    public final MessageHandler handler;
    private final ShadowWebView web;
    private final List<JSONObject> llegadas = new ArrayList<>();
    private String vista;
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
        return respuesta(enviar(plugin, metodo, opciones));
    }

    /** Registers a web listener for the plugin's event; returns the callbackId its events carry. */
    public String escuchar(String plugin, String evento) throws Exception {
        return enviar(plugin, "addListener", "{\"eventName\":\"" + evento + "\"}");
    }

    /** Lets the plugin thread run what is queued, then the main looper. */
    public void esperar() throws Exception {
        CountDownLatch hecho = new CountDownLatch(1);
        bridge.execute(hecho::countDown);
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
        recoger();
    }

    /** Runs the main looper's due tasks one by one, keeping every message sent to the web. */
    private void recoger() throws Exception {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        while (true) {
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js != vista) {
                vista = js;
                llegadas.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
            }
            if (principal.isIdle()) return;
            principal.runOneTask();
        }
    }

    /** Advances the clock, running what falls due. */
    public void pasar(long ms) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        recoger();
    }

    /** The first message sent to the web for callbackId that arrived, or null. */
    public JSONObject llegada(String callbackId) throws Exception {
        recoger();
        for (JSONObject m : llegadas) {
            if (callbackId.equals(m.optString("callbackId"))) {
                llegadas.remove(m);
                return m;
            }
        }
        return null;
    }

    /** Waits up to 10 s for a message to the web for callbackId: an answer or an event. */
    public JSONObject respuesta(String callbackId) throws Exception {
        for (int i = 0; i < 2000; i++) {
            JSONObject m = llegada(callbackId);
            if (m != null) return m;
            Thread.sleep(5);
        }
        throw new AssertionError("sin respuesta para " + callbackId);
    }
}
