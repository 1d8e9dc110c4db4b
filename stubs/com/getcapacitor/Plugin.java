// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of every plug-in: its context, permission aliases and event listeners. */
public class Plugin {

    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private PluginCall permissionCall;
    private String permissionCallbackName;

    public Context getContext() {
        return bridge.getActivity();
    }

    /** GRANTED when every Android permission of the alias in this class's @CapacitorPlugin is granted. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the activity for the alias's permissions; the answer goes to the @PermissionCallback method named. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallbackName = callbackName;
        bridge.getActivity().requestPermissions(permissionStrings(alias), bridge.requestCodeOf(this));
    }

    void onPermissionResult() throws ReflectiveOperationException {
        Method callback = getClass().getDeclaredMethod(permissionCallbackName, PluginCall.class);
        callback.setAccessible(true);
        callback.invoke(this, permissionCall);
    }

    private String[] permissionStrings(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    /** Keeps the call; every later event of its data's eventName resolves it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getData().optString("eventName"), k -> new ArrayList<>()).add(call);
    }

    public void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls == null) return;
        for (PluginCall call : calls) call.resolve(data);
    }

    protected void handleOnDestroy() {}
}
