// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here; see README.
package com.getcapacitor;

/** Whether every Android permission of an alias is granted. */
public enum PermissionState {
    GRANTED,
    DENIED
}
