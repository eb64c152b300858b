/*
 * The app's start: Capacitor's BridgeActivity with the app's own plugins registered before the
 * bridge is built in super.onCreate.
 */
package com.lorvonor.os;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(OrigenAppPlugin.class);
        registerPlugin(PantallaEncendidaPlugin.class);
        registerPlugin(PantallaPrivadaPlugin.class);
        registerPlugin(HuaweiWearPlugin.class);
        registerPlugin(WearPlugin.class);
        registerPlugin(GarminPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
