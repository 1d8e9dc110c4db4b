// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

/** One call from the web page: its data, answered once (or, for a listener, once per event). */
public class PluginCall {

    /** Receives either the result or, when the call is rejected, the error message. */
    public interface Callback {
        void done(JSObject result, String error);
    }

    private final String methodName;
    private final JSObject data;
    private final Callback callback;

    public PluginCall(String methodName, JSObject data, Callback callback) {
        this.methodName = methodName;
        this.data = data;
        this.callback = callback;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.done(result, null);
    }

    public void reject(String message) {
        callback.done(null, message);
    }
}
