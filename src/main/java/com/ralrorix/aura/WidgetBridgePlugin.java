package com.ralrorix.aura;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// "WidgetBridge" — the web page hands its latest reading (hasReading, combined, coherence, env,
// intent, hex, inner, outer, at) to the home-screen widget.
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    // Stores the reading where AuraWidgetProvider reads it, then redraws every Aura widget.
    @PluginMethod
    public void update(PluginCall call) {
        getContext().getSharedPreferences(AuraWidgetProvider.PREFS, Context.MODE_PRIVATE).edit()
            .putString(AuraWidgetProvider.KEY, call.getData().toString())
            .apply();
        AuraWidgetProvider.refreshAll(getContext());
        call.resolve();
    }
}
