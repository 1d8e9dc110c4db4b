/*
 * Capacitor plugin that gives the WebView native radio and sensor readings, all through PluginCall
 * resolve/reject. It returns Wi-Fi scan results, cellular cell signals and the current
 * magnetometer vector, and streams BLE advertisements and magnetometer updates as "bleDevice" and
 * "magField" events. requestScanPermissions and permsCallback work as a loop sharing askedAlias,
 * so callers should run it before scanning. BLE results collect in bleDevices for getBleDevices to
 * poll. The magnetometer writes into mag, which magReading turns into a reading. handleOnDestroy
 * stops the BLE scan and the sensor listener.
 */
package com.ralrorix.aura;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// "EmfScanner" — native readings the WebView can't get on its own:
//   • Wi-Fi access points (SSID/BSSID/RSSI/channel/band) via WifiManager
//   • Bluetooth LE advertisers (name/address/RSSI) via BluetoothLeScanner
//   • Cellular tower signal strength (LTE/5G/etc.) via TelephonyManager
//   • Magnetometer (µT field magnitude) via SensorManager
// Runtime permissions are requested through requestScanPermissions.
@CapacitorPlugin(
    name = "EmfScanner",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "wifi",     strings = { Manifest.permission.NEARBY_WIFI_DEVICES }),
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_SCAN })
    }
)
public class EmfScannerPlugin extends Plugin implements SensorEventListener {

    // ── permissions: the alias of the request that is waiting for an answer ──
    private String askedAlias;

    // ── BLE ──
    private final Map<String, JSObject> bleDevices = new ConcurrentHashMap<>();
    // Kept after startScan because stopScan must receive the same callback instance to stop that
    // scan.
    private ScanCallback bleCallback;
    // Blocks a second startScan. It is cleared by stopBleInternal or by onScanFailed.
    private boolean bleScanning = false;

    // ── Magnetometer ──
    private SensorManager sensorManager;
    private Sensor magSensor;
    // Latest x, y, z values, written by onSensorChanged and read by magReading. All three stay
    // zero until the first event arrives.
    private final float[] mag = {0f, 0f, 0f};
    // Guards against registering the listener twice and lets stopMagnetometer skip the unregister
    // call when the sensor is not running.
    private boolean magRunning = false;

    // ── permissions ─────────────────────────────────────────────────────
    @PluginMethod
    public void requestScanPermissions(PluginCall call) {
        // Requests one missing permission per pass. permsCallback re-enters after each grant, so
        // location, then Wi-Fi, then Bluetooth are asked in turn.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Stored before the request so permsCallback checks the same alias that was just
            // asked.
            askedAlias = "location";
            requestPermissionForAlias("location", call, "permsCallback");
            return;
        }
        // NEARBY_WIFI_DEVICES only exists from API 33, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("wifi") != PermissionState.GRANTED) {
            askedAlias = "wifi";
            requestPermissionForAlias("wifi", call, "permsCallback");
            return;
        }
        // BLUETOOTH_SCAN only exists from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED) {
            askedAlias = "bluetooth";
            requestPermissionForAlias("bluetooth", call, "permsCallback");
            return;
        }
        // Reached only when every permission that applies to this API level is already granted.
        resolvePerms(call);
    }

    // Capacitor invokes this by the name passed to requestPermissionForAlias. If askedAlias was
    // not set, the check here has no alias to test.
    @PermissionCallback
    private void permsCallback(PluginCall call) {
        // Re-runs the ladder after a grant. A refusal ends it with the current states, so a denied
        // permission is not asked again.
        if (getPermissionState(askedAlias) != PermissionState.GRANTED) {
            resolvePerms(call);
            return;
        }
        requestScanPermissions(call);
    }

    // Permissions that do not exist on the running API level are reported as true, so callers see
    // them as satisfied.
    private void resolvePerms(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("location", getPermissionState("location") == PermissionState.GRANTED);
        ret.put("wifi", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState("wifi") == PermissionState.GRANTED);
        ret.put("bluetooth", Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            getPermissionState("bluetooth") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    // Opens this app's own system settings screen.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Opening the settings screen is attempted once. Any failure is ignored.
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        // The call resolves whether or not the settings screen opened.
        call.resolve();
    }

    // ── Wi-Fi ───────────────────────────────────────────────────────────
    @PluginMethod
    public void scanWifi(PluginCall call) {
        // The application context is used to get the Wi-Fi manager instead of the plugin's
        // context.
        WifiManager wifi = (WifiManager) getContext().getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) { call.reject("No Wi-Fi service"); return; }

        JSObject ret = new JSObject();
        JSArray arr = new JSArray();
        try {
            // Its return value is ignored. The results read below can come from an earlier scan.
            wifi.startScan(); // best-effort (throttled by the OS)
        } catch (Exception ignored) {}

        try {
            // A SecurityException here rejects the whole call. The connected-network section below
            // is then never reached.
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                for (ScanResult ap : results) {
                    JSObject o = new JSObject();
                    o.put("ssid", apName(ap));
                    o.put("bssid", ap.BSSID == null ? "" : ap.BSSID);
                    o.put("rssi", ap.level);
                    o.put("frequency", ap.frequency);
                    o.put("channel", freqToChannel(ap.frequency));
                    // Example: 2437 MHz gives "2.4 GHz", 5180 MHz gives "5 GHz", and 5955 MHz
                    // gives "6 GHz".
                    o.put("band", ap.frequency > 5900 ? "6 GHz" : ap.frequency > 4000 ? "5 GHz" : "2.4 GHz");
                    o.put("capabilities", ap.capabilities == null ? "" : ap.capabilities);
                    arr.put(o);
                }
            }
        } catch (SecurityException se) {
            call.reject("Location / nearby-Wi-Fi permission needed for scan results");
            return;
        }
        ret.put("networks", arr);

        // The currently-connected AP, if any.
        try {
            WifiInfo conn = wifi.getConnectionInfo();
            if (conn != null) {
                // The SSID is stripped of surrounding quotes. The three connection keys are only
                // present when connection info is available.
                ret.put("connectedSsid", conn.getSSID() != null ? conn.getSSID().replace("\"", "") : "");
                ret.put("connectedRssi", conn.getRssi());
                ret.put("linkSpeedMbps", conn.getLinkSpeed());
            }
        } catch (Exception ignored) {}

        ret.put("enabled", wifi.isWifiEnabled());
        call.resolve(ret);
    }

    @SuppressWarnings("deprecation")
    private String apName(ScanResult ap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String s = ap.getWifiSsid() == null ? null : ap.getWifiSsid().toString();
            if (s != null && s.length() > 0) return s.replace("\"", "");
        }
        return ap.SSID != null ? ap.SSID : "";
    }

    // Example: 2437 gives (2437-2407)/5 = 6, 5180 gives 36, and 5955 gives 1. Frequencies outside
    // the three ranges give 0.
    private int freqToChannel(int f) {
        if (f >= 2412 && f <= 2484) return (f - 2407) / 5;
        if (f >= 5170 && f <= 5825) return (f - 5000) / 5;
        if (f >= 5955 && f <= 7115) return (f - 5950) / 5; // 6 GHz
        return 0;
    }

    // ── Bluetooth LE ────────────────────────────────────────────────────
    @PluginMethod
    public void startBleScan(PluginCall call) {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null || bm.getAdapter() == null) { call.reject("No Bluetooth"); return; }
        BluetoothAdapter adapter = bm.getAdapter();
        if (!adapter.isEnabled()) { call.reject("Bluetooth is off"); return; }
        // A scan that is already running makes this resolve without starting another one or
        // replacing the callback.
        if (bleScanning) { call.resolve(); return; }

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { call.reject("BLE scanner unavailable"); return; }

        // A new callback object is built on every start, and the field holds it so stopBleInternal
        // can stop this scan.
        bleCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                // Results without a device address are dropped, because the address is the map
                // key.
                String id = result.getDevice() == null ? null : result.getDevice().getAddress();
                if (id == null) return;
                JSObject o = new JSObject();
                o.put("id", id);
                String name = null;
                try {
                    name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                } catch (SecurityException ignored) {}
                o.put("name", (name == null || name.isEmpty()) ? "Unknown" : name);
                o.put("rssi", result.getRssi());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) o.put("txPower", result.getTxPower());
                o.put("lastSeen", System.currentTimeMillis());
                // Keyed by address, so repeated advertisements from one device replace its entry
                // and refresh lastSeen. Each one also fires an event.
                bleDevices.put(id, o);
                notifyListeners("bleDevice", o);
            }
            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                // Batched results are fed through the single-result path, with callbackType 0.
                for (android.bluetooth.le.ScanResult r : results) onScanResult(0, r);
            }
            @Override
            public void onScanFailed(int errorCode) { bleScanning = false; }
        };

        try {
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list reports every advertiser. LOW_LATENCY trades battery for faster
            // discovery.
            scanner.startScan(null, settings, bleCallback);
            bleScanning = true;
            call.resolve();
        } catch (SecurityException se) {
            call.reject("Bluetooth scan permission needed");
        }
    }

    @PluginMethod
    public void stopBleScan(PluginCall call) {
        stopBleInternal();
        call.resolve();
    }

    // Exceptions from the lookup or stopScan are ignored. The callback and flag are then reset in
    // every case, so the next start is not blocked.
    private void stopBleInternal() {
        try {
            BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null && bm.getAdapter() != null && bleCallback != null) {
                BluetoothLeScanner scanner = bm.getAdapter().getBluetoothLeScanner();
                if (scanner != null) scanner.stopScan(bleCallback);
            }
        } catch (Exception ignored) {}
        bleCallback = null;
        bleScanning = false;
    }

    @PluginMethod
    public void getBleDevices(PluginCall call) {
        JSArray arr = new JSArray();
        // Only devices heard within the last 15000 ms are returned. Older entries stay in the map
        // and reappear if the device is heard again.
        long cutoff = System.currentTimeMillis() - 15000; // hide stale
        for (JSObject o : bleDevices.values()) {
            if (o.optLong("lastSeen", 0) >= cutoff) arr.put(o);
        }
        JSObject ret = new JSObject();
        ret.put("devices", arr);
        ret.put("scanning", bleScanning);
        call.resolve(ret);
    }

    // ── Cellular towers ─────────────────────────────────────────────────
    @PluginMethod
    public void getCellularInfo(PluginCall call) {
        JSObject ret = new JSObject();
        JSArray cells = new JSArray();
        try {
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service the call resolves with an empty object that has no cells
            // key.
            if (tm == null) { call.resolve(ret); return; }
            ret.put("carrier", tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName());

            // A SecurityException from this lookup rejects the call, while any other exception
            // returns the cells gathered so far.
            List<CellInfo> infos = tm.getAllCellInfo();
            if (infos != null) {
                for (CellInfo info : infos) {
                    JSObject c = new JSObject();
                    c.put("registered", info.isRegistered());
                    if (info instanceof CellInfoLte) {
                        c.put("type", "LTE");
                        c.put("dbm", ((CellInfoLte) info).getCellSignalStrength().getDbm());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
                        c.put("type", "5G");
                        c.put("dbm", ((CellInfoNr) info).getCellSignalStrength().getDbm());
                    } else if (info instanceof CellInfoGsm) {
                        c.put("type", "GSM");
                        c.put("dbm", ((CellInfoGsm) info).getCellSignalStrength().getDbm());
                    } else if (info instanceof CellInfoWcdma) {
                        c.put("type", "WCDMA");
                        c.put("dbm", ((CellInfoWcdma) info).getCellSignalStrength().getDbm());
                    } else if (info instanceof CellInfoCdma) {
                        c.put("type", "CDMA");
                        c.put("dbm", ((CellInfoCdma) info).getCellSignalStrength().getDbm());
                    } else {
                        // Cell types not listed above are left out of the result entirely.
                        continue;
                    }
                    cells.put(c);
                }
            }
        } catch (SecurityException se) {
            call.reject("Location permission needed for cell info");
            return;
        } catch (Exception e) {
            // Any other failure: return what we have.
        }
        ret.put("cells", cells);
        call.resolve(ret);
    }

    // ── Magnetometer ────────────────────────────────────────────────────
    @PluginMethod
    public void startMagnetometer(PluginCall call) {
        // The sensor service is looked up once and reused.
        if (sensorManager == null) {
            sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager == null) { call.reject("No sensor service"); return; }
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (magSensor == null) { call.reject("No magnetometer on this device"); return; }
        // The flag keeps a repeated start from registering this listener twice. The call still
        // resolves.
        if (!magRunning) {
            sensorManager.registerListener(this, magSensor, SensorManager.SENSOR_DELAY_GAME);
            magRunning = true;
        }
        call.resolve();
    }

    @PluginMethod
    public void stopMagnetometer(PluginCall call) {
        if (sensorManager != null && magRunning) {
            // Removes this plugin from every sensor it listens to, not only the magnetometer.
            sensorManager.unregisterListener(this);
            magRunning = false;
        }
        call.resolve();
    }

    @PluginMethod
    public void getMagnetometer(PluginCall call) {
        call.resolve(magReading());
    }

    private JSObject magReading() {
        JSObject o = new JSObject();
        o.put("x", mag[0]);
        o.put("y", mag[1]);
        o.put("z", mag[2]);
        // Euclidean length of the vector. Example: x=30, y=0, z=40 gives 50 µT.
        o.put("magnitude", Math.sqrt(mag[0] * mag[0] + mag[1] * mag[1] + mag[2] * mag[2]));
        o.put("ts", System.currentTimeMillis());
        return o;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only magnetometer events update the stored vector and trigger a "magField" notification.
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mag[0] = event.values[0];
            mag[1] = event.values[1];
            mag[2] = event.values[2];
            notifyListeners("magField", magReading());
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // ── lifecycle ───────────────────────────────────────────────────────
    @Override
    protected void handleOnDestroy() {
        // Stops the BLE scan and unregisters the sensor listener whether or not they are running,
        // so neither outlives the plugin.
        stopBleInternal();
        if (sensorManager != null) sensorManager.unregisterListener(this);
        super.handleOnDestroy();
    }
}
