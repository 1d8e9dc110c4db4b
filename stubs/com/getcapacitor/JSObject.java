// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put never throws: a value JSON can't hold is left out. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putSafely(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putSafely(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putSafely(key, value);
    }

    @Override
    public JSObject put(String key, double value) {
        return putSafely(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putSafely(key, value);
    }

    private JSObject putSafely(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {}
        return this;
    }
}
