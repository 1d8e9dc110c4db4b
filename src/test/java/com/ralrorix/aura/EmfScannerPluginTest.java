/*
 * Drives the EmfScanner plug-in through MainActivity's bridge the way the web page would, with
 * Robolectric shadows faking Wi-Fi, Bluetooth LE, telephony, the magnetic sensor and the
 * permission dialog. Calls return at once because the bridge runs plug-in methods synchronously,
 * so each test can assert right after a call. Events sent to an addListener call pile up in that
 * WebPage, and result() shows the latest. The controller is kept so the last test can run the
 * activity to destroy and check that the plug-in's scans stop.
 */
package com.ralrorix.aura;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoTdscdma;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EmfScannerPluginTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * No data is sent, so the method sees an empty object.
     */
    private WebPage call(String method) {
        return WebPage.call(activity, "EmfScanner", method);
    }

    /**
     * The returned page stays subscribed: every later event of that name is added to its results.
     */
    private WebPage listen(String eventName) {
        return WebPage.call(activity, "EmfScanner", "addListener", new JSObject().put("eventName", eventName));
    }

    /** The user's answer, delivered the way the system's permission dialog returns it. */
    private void answerPermissionRequest(PermissionsRequest request, int result) {
        // The shadow activity asked for permissions by starting an activity for result. Feeding
        // that same intent back with the names and results makes the activity's
        // onRequestPermissionsResult run, and the bridge hands it to the plug-in's permission
        // callback. Only a single result is sent, so this fits requests of one permission.
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_OK, answer);
    }

    @Test
    public void requestScanPermissionsAsksLocationThenWifiThenBluetooth() throws Exception {
        WebPage page = call("requestScanPermissions");

        // The order is part of the contract: before each answer the call is still unresolved, and
        // exactly that one permission is being asked for.
        for (String permission : new String[] {ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES, BLUETOOTH_SCAN}) {
            assertNull(page.result());
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {permission}, request.requestedPermissions);
            // Granting before answering matters, because the plug-in's permission state is read
            // back through checkSelfPermission, not from the results in the answer.
            shadowOf(activity.getApplication()).grantPermissions(permission);
            answerPermissionRequest(request, PackageManager.PERMISSION_GRANTED);
        }

        JSObject granted = page.result();
        assertTrue(granted.getBoolean("location") && granted.getBoolean("wifi") && granted.getBoolean("bluetooth"));
    }

    @Test
    public void requestScanPermissionsResolvesWithoutAskingAgainWhenDenied() throws Exception {
        WebPage page = call("requestScanPermissions");
        // Denying location must end the flow: no further permission activity is started, and the
        // call resolves with location false.
        answerPermissionRequest(shadowOf(activity).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(page.result().getBoolean("location"));
    }

    @Test
    public void requestScanPermissionsResolvesAtOnceWhenAllAreGranted() throws Exception {
        // With all three granted, no dialog is requested and the call resolves immediately.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES, BLUETOOTH_SCAN);

        WebPage page = call("requestScanPermissions");

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(page.result().getBoolean("bluetooth"));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() {
        WebPage page = call("openAppSettings");

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings screen must open on this package's own details page; the call itself
        // resolves with no data.
        assertEquals("package:com.ralrorix.aura", started.getDataString());
        assertEquals(0, page.result().length());
    }

    /**
     * Builds a visible network with a fixed -50 dBm signal and WPA2 capabilities, so only the name
     * and frequency vary between entries.
     */
    private static android.net.wifi.ScanResult accessPoint(String ssid, int frequency) {
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "aa:bb:cc:dd:ee:0" + ssid.length();
        ap.level = -50;
        ap.frequency = frequency;
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return ap;
    }

    @Test
    public void scanWifiListsNetworksWithChannelAndBandAndTheConnectedOne() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoint("Home", 2437), accessPoint("Office", 5180),
            accessPoint("Lab", 5955), accessPoint("Odd", 3000)));
        WifiInfo connected = ShadowWifiInfo.newInstance();
        shadowOf(connected).setSSID("Home");
        shadowOf(connected).setRssi(-48);
        shadowOf(connected).setLinkSpeed(144);
        shadowOf(wifi).setConnectionInfo(connected);

        JSObject ret = call("scanWifi").result();

        JSONArray networks = ret.getJSONArray("networks");
        // Expected channels follow 802.11 numbering: 2437 MHz is (2437 − 2407) / 5 = 6, 5180 MHz
        // is (5180 − 5000) / 5 = 36, and 5955 MHz is (5955 − 5950) / 5 = 1 in the 6 GHz band. 3000
        // MHz fits no band, and the test expects channel 0 with the 2.4 GHz label.
        String[][] expected = {{"Home", "6", "2.4 GHz"}, {"Office", "36", "5 GHz"}, {"Lab", "1", "6 GHz"}, {"Odd", "0", "2.4 GHz"}};
        for (int i = 0; i < expected.length; i++) {
            JSONObject n = networks.getJSONObject(i);
            assertEquals(expected[i][0], n.getString("ssid"));
            assertEquals(Integer.parseInt(expected[i][1]), n.getInt("channel"));
            assertEquals(expected[i][2], n.getString("band"));
        }
        assertEquals(-50, networks.getJSONObject(0).getInt("rssi"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", networks.getJSONObject(0).getString("capabilities"));
        // Connection details come from the WifiInfo set above, not from the scan list.
        assertEquals("Home", ret.getString("connectedSsid"));
        assertEquals(-48, ret.getInt("connectedRssi"));
        assertEquals(144, ret.getInt("linkSpeedMbps"));
        assertTrue(ret.getBoolean("enabled"));
    }

    /**
     * Turns the adapter on or off. The LE scanner's shadow is only fetched when Bluetooth is on,
     * and null is returned otherwise.
     */
    private ShadowBluetoothLeScanner bluetooth(boolean on) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(on);
        return on ? shadowOf(adapter.getBluetoothLeScanner()) : null;
    }

    private static ScanResult advert(String address, String name) {
        // One advertising field: its length, type 0x09 (complete local name), then the name.
        byte[] record = name == null ? new byte[0] : (" \t" + name).getBytes();
        // The length byte counts the type byte plus the name, so "Beacon" gives 7. With no name
        // the record is empty and carries no local name.
        if (name != null) record[0] = (byte) (name.length() + 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The signal is fixed at -60 dBm, which the device entry is expected to report as rssi.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0);
    }

    @Test
    public void bleScanFindsDevicesAndStops() throws Exception {
        ShadowBluetoothLeScanner scanner = bluetooth(true);
        WebPage events = listen("bleDevice");

        // A null error means startBleScan resolved. Exactly one LE scan must then be running, and
        // its callback is invoked directly to report a device.
        assertNull(call("startBleScan").error);
        assertEquals(1, scanner.getActiveScans().size());
        scanner.getScanCallbacks().iterator().next().onScanResult(1, advert("00:11:22:33:44:55", "Beacon"));

        JSONObject device = call("getBleDevices").result().getJSONArray("devices").getJSONObject(0);
        assertEquals("00:11:22:33:44:55", device.getString("id"));
        assertEquals("Beacon", device.getString("name"));
        assertEquals(-60, device.getInt("rssi"));
        // The same device also arrives as a bleDevice event on the listening page.
        assertEquals("00:11:22:33:44:55", events.result().getString("id"));

        call("stopBleScan");
        assertTrue(scanner.getActiveScans().isEmpty());
        assertFalse(call("getBleDevices").result().getBoolean("scanning"));
    }

    @Test
    @Config(instrumentedPackages = "com.ralrorix.aura")
    public void bleScanRules() throws Exception {
        bluetooth(false);
        assertEquals("Bluetooth is off", call("startBleScan").error);

        ShadowBluetoothLeScanner scanner = bluetooth(true);
        call("startBleScan");
        // A second start while already scanning must not open another scan.
        call("startBleScan");
        assertEquals(1, scanner.getActiveScans().size());

        scanner.getScanCallbacks().iterator().next().onScanResult(1, advert("00:11:22:33:44:66", null));
        // A device that advertises no name is listed as Unknown.
        assertEquals("Unknown", call("getBleDevices").result().getJSONArray("devices").getJSONObject(0).getString("name"));
        // Sixteen seconds later the same device is no longer listed, so entries are expected to
        // expire when they are not seen again.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
        assertEquals(0, call("getBleDevices").result().getJSONArray("devices").length());
    }

    @Test
    public void getCellularInfoListsKnownCellTypes() throws Exception {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Aether");
        // Six cells go in, one of each type. The TD-SCDMA cell is expected to be left out, and the
        // CDMA one is listed without a checked dBm value.
        shadowOf(tm).setAllCellInfo(Arrays.asList(
            CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build(),
            CellInfoNrBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).build()).build(),
            CellInfoGsmBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-77).build()).build(),
            CellInfoWcdmaBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build(),
            new CellInfoCdma(),
            new CellInfoTdscdma()));

        JSObject ret = call("getCellularInfo").result();

        assertEquals("Aether", ret.getString("carrier"));
        JSONArray cells = ret.getJSONArray("cells");
        assertEquals(5, cells.length());
        String[] types = {"LTE", "5G", "GSM", "WCDMA", "CDMA"};
        int[] dbm = {-95, -100, -77, -90};
        for (int i = 0; i < types.length; i++) assertEquals(types[i], cells.getJSONObject(i).getString("type"));
        for (int i = 0; i < dbm.length; i++) assertEquals(dbm[i], cells.getJSONObject(i).getInt("dbm"));
        // Only the LTE cell was built with setRegistered(true); the 5G cell keeps the builder's
        // unregistered default.
        assertTrue(cells.getJSONObject(0).getBoolean("registered"));
        assertFalse(cells.getJSONObject(1).getBoolean("registered"));
    }

    private SensorManager sensors() {
        return (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor addMagnetometer() {
        // Registering the sensor with the shadow SensorManager lets the plug-in find a
        // magnetic-field sensor; without it, startMagnetometer rejects.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    @Test
    public void magnetometerReportsTheFieldAndStops() throws Exception {
        Sensor sensor = addMagnetometer();
        WebPage events = listen("magField");
        assertNull(call("startMagnetometer").error);

        shadowOf(sensors()).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {30, 0, -40}).build());

        // The magnitude is the vector length: sqrt(30² + 0² + (−40)²) = sqrt(2500) = 50. The z
        // value also reaches the magField listener.
        assertEquals(50, call("getMagnetometer").result().getDouble("magnitude"), 1e-9);
        assertEquals(-40, events.result().getDouble("z"), 1e-9);
        call("stopMagnetometer");
        // Stopping must unregister the plug-in's sensor listener.
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }

    @Test
    public void startMagnetometerRejectsWithoutOne() {
        assertEquals("No magnetometer on this device", call("startMagnetometer").error);
    }

    @Test
    public void destroyingTheActivityStopsBleAndMagnetometer() {
        ShadowBluetoothLeScanner scanner = bluetooth(true);
        addMagnetometer();
        call("startBleScan");
        call("startMagnetometer");

        // Running the lifecycle to destroy reaches the bridge, which calls handleOnDestroy on
        // every plug-in; no stop method is called here.
        controller.pause().stop().destroy();

        assertTrue(scanner.getActiveScans().isEmpty());
        assertTrue(shadowOf(sensors()).getListeners().isEmpty());
    }
}
