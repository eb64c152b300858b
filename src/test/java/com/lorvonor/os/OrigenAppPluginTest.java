/*
 * Checks the OrigenApp plugin through Puente. leer reports where the app came from, using the
 * installer recorded by the package manager and a store mark in the manifest metadata. abrirFicha
 * opens the store listing in the Play app, or in a browser when Play is absent. In a build marked
 * play, download page URLs loaded in the WebView are redirected to the listing. Each helper
 * changes the shadow package manager before a new bridge is started, so the plugin reads the state
 * the test set.
 */
package com.lorvonor.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class OrigenAppPluginTest {
    private static final String APP = "com.lorvonor.os";

    private static ShadowPackageManager paquetes() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    private static void instaladoPor(String instalador) {
        // Sets both the installing and the initiating package to instalador.
        paquetes().setInstallSourceInfo(APP, instalador, instalador);
    }

    private static void marca(String tienda) {
        Bundle meta = new Bundle();
        meta.putString(OrigenAppPlugin.META_TIENDA, tienda);
        // Replaces the metadata on the package info the package manager returns, so META_TIENDA is
        // its only entry.
        paquetes().getInternalMutablePackageInfo(APP).applicationInfo.metaData = meta;
    }

    /** An app that answers ACTION_VIEW for the given scheme. */
    private static void abreEsquema(String paquete, String esquema) {
        ComponentName quien = new ComponentName(paquete, paquete + ".Ver");
        paquetes().addActivityIfNotPresent(quien);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme(esquema);
        paquetes().addIntentFilterForActivity(quien, filtro);
    }

    /**
     * A new bridge for each read, so leer sees the package state set just before.
     */
    private static void leer(boolean googlePlay, String marca, String instalador) throws Exception {
        JSONObject origen = Puente.arrancar().llamar("OrigenApp", "leer", "{}").getJSONObject("data");
        assertEquals(googlePlay, origen.getBoolean("googlePlay"));
        assertEquals(marca, origen.getString("marca"));
        assertEquals(instalador, origen.getString("instalador"));
    }

    /** abrirFicha with only the given app answering the scheme; returns the intent started. */
    private static Intent abrirFicha(String paquete, String esquema) throws Exception {
        // With checkActivities on, startActivity throws when no activity resolves the intent, so
        // the one app registered here decides which intent can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        abreEsquema(paquete, esquema);
        Puente puente = Puente.arrancar();
        assertTrue(puente.llamar("OrigenApp", "abrirFicha", "{}").getJSONObject("data").getBoolean("abierta"));
        // The started intent is recorded on the activity, not on the application.
        return shadowOf(puente.actividad).getNextStartedActivity();
    }

    @Test
    public void leerInstalacionDesdePlay() throws Exception {
        instaladoPor(OrigenAppPlugin.TIENDA_PLAY);
        // Play as the installer gives googlePlay true even with no metadata mark.
        leer(true, "", "com.android.vending");
    }

    @Test
    public void leerCompilacionDePlaySinInstalador() throws Exception {
        marca("play");
        // The mark play gives googlePlay true with no installer; the mark web in the next test
        // gives false.
        leer(true, "play", "");
    }

    @Test
    public void leerInstalacionDirecta() throws Exception {
        marca("web");
        leer(false, "web", "");
    }

    @Test
    public void abrirFichaEnLaAppDePlay() throws Exception {
        // With Play able to take market:, the intent is pinned to the Play package.
        Intent abierta = abrirFicha(OrigenAppPlugin.TIENDA_PLAY, "market");
        assertEquals("market://details?id=" + APP, abierta.getDataString());
        assertEquals(OrigenAppPlugin.TIENDA_PLAY, abierta.getPackage());
    }

    @Test
    public void abrirFichaSinPlayVaAlNavegador() throws Exception {
        // With only a browser taking https, the web listing URL is used and no package is set.
        Intent abierta = abrirFicha("org.navegador", "https");
        assertEquals("https://play.google.com/store/apps/details?id=" + APP, abierta.getDataString());
        assertNull(abierta.getPackage());
    }

    @Test
    public void paginaDeDescargaEnCompilacionDePlay() throws Exception {
        marca("play");
        Puente puente = Puente.arrancar();
        WebView web = puente.bridge.getWebView();
        // Both the download path and its android subpath are taken over: the WebView client
        // returns true and the market listing is started instead.
        for (String url : new String[] {"https://club.example/descargar", "https://club.example/descargar/android"}) {
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent abierta = shadowOf(puente.actividad).getNextStartedActivity();
            assertEquals("market://details?id=" + APP, abierta.getDataString());
        }
        Plugin origen = puente.bridge.getPlugin("OrigenApp").getInstance();
        // A longer path segment and plain http are left alone; null means the plugin makes no
        // decision about that load.
        assertNull(origen.shouldOverrideLoad(Uri.parse("https://club.example/descargarlo")));
        assertNull(origen.shouldOverrideLoad(Uri.parse("http://club.example/descargar")));
    }

    @Test
    public void paginaDeDescargaEnCompilacionDirecta() throws Exception {
        Puente puente = Puente.arrancar();
        Plugin origen = puente.bridge.getPlugin("OrigenApp").getInstance();
        // Without the play mark, even the exact download URL is not intercepted and nothing is
        // started.
        assertNull(origen.shouldOverrideLoad(Uri.parse("https://club.example/descargar")));
        assertNull(shadowOf(puente.actividad).getNextStartedActivity());
    }
}
