/*
 * Collects the answers of one plug-in call made through MainActivity's bridge: each resolve is
 * appended, and the error field holds what the latest answer carried.
 */
package com.ralrorix.aura;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

/** The web page's side of one call through MainActivity's bridge: every answer it gets back. */
final class WebPage {
    final List<JSObject> results = new ArrayList<>();
    String error;

    static WebPage call(MainActivity activity, String plugin, String method, JSObject data) {
        WebPage page = new WebPage();
        // The bridge runs the method on this thread, so answers given during the call are already
        // here when call returns; later events keep appending.
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(method, data, (result, error) -> {
            if (result != null) page.results.add(result);
            page.error = error;
        }));
        return page;
    }

    static WebPage call(MainActivity activity, String plugin, String method) {
        return call(activity, plugin, method, new JSObject());
    }

    JSObject result() {
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }
}
