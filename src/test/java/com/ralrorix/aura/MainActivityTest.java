/*
 * Checks that starting MainActivity registers both plug-ins under their names, and that the bridge
 * rejects unknown plug-ins and methods with these messages.
 */
package com.ralrorix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsOnItsBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.getBridge().getPlugin("EmfScanner") instanceof EmfScannerPlugin);
        assertTrue(activity.getBridge().getPlugin("WidgetBridge") instanceof WidgetBridgePlugin);
        assertEquals("Plugin Nope is not registered",
            WebPage.call(activity, "Nope", "update").error);
        // The method name must match a public @PluginMethod taking a PluginCall, so an unknown
        // name is rejected rather than thrown.
        assertEquals("Method nope of EmfScanner is not implemented",
            WebPage.call(activity, "EmfScanner", "nope").error);
    }
}
