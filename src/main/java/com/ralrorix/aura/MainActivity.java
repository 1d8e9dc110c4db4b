package com.ralrorix.aura;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor WebView. The widget's open-app PendingIntent targets this activity.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the local plugins before super.onCreate(), which
        // initializes the bridge.
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(EmfScannerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
