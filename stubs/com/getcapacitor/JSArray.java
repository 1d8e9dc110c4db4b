// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed back to the web page. */
public class JSArray extends JSONArray {}
