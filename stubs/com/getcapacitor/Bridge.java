// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds one instance of each registered plug-in and routes the web page's calls to them. */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** The path a web page's call takes: the plug-in's @PluginMethod of that name gets the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not registered");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " of " + pluginName + " is not implemented");
            return;
        }
        // Here the method runs synchronously on the caller's thread, so its answers exist when
        // callPluginMethod returns; Capacitor itself posts plug-in calls to a background handler
        // thread.
        invoke(method, plugin, call);
    }

    int requestCodeOf(Plugin plugin) {
        return new ArrayList<>(plugins.values()).indexOf(plugin);
    }

    void onRequestPermissionsResult(int requestCode) {
        Plugin plugin = new ArrayList<>(plugins.values()).get(requestCode);
        try {
            plugin.onPermissionResult();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static void invoke(Method method, Object target, PluginCall call) {
        try {
            method.invoke(target, call);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
