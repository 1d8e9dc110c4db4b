/*
 * Checks the home-screen widget end to end: readings go in through the WidgetBridge plug-in or
 * straight into shared preferences, and the bitmap the provider sets on widget_image is read back
 * and its pixels counted by colour. Each test starts a fresh MainActivity so the bridge and its
 * plug-ins exist. The xhdpi qualifier fixes density at 2, so pixel sizes are twice the dp sizes,
 * and native graphics mode is needed for the bitmaps to hold drawn pixels at all.
 */
package com.ralrorix.aura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AuraWidgetProviderTest {

    /**
     * These are colours the drawn widget is expected to contain: the reading's hex and inner
     * colours, the ring shown with no reading, and the colour used when hex can't be parsed.
     */
    private static final int INTENT_COLOUR = 0xFFFF8800;
    private static final int INNER_COLOUR = 0xFF22CC88;
    private static final int GREY_RING = 0xFF3A3A4C;
    private static final int DEFAULT_HEX = 0xFF8B5CFF;

    private MainActivity activity;
    private ShadowAppWidgetManager launcher;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher = shadowOf(AppWidgetManager.getInstance(activity));
    }

    private static JSObject reading(String hex) {
        return new JSObject().put("hasReading", true).put("combined", 72).put("coherence", 64).put("env", 80)
            .put("intent", "Focus").put("hex", hex).put("inner", "#22CC88").put("outer", "#3366FF")
            .put("at", System.currentTimeMillis());
    }

    /**
     * Reads back whatever bitmap the widget's image view holds now, so calling it after a change
     * shows the redraw.
     */
    private Bitmap drawn(int widgetId) {
        ImageView image = launcher.getViewFor(widgetId).findViewById(R.id.widget_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** Pixels within a few steps of the colour in each channel. */
    private static int count(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // Red, green and blue must each differ by less than 6, so 0xFF8805 matches
                // 0xFF8800 but 0xFF8806 does not; alpha is not compared.
                if (Math.abs(Color.red(p) - Color.red(colour)) < 6 && Math.abs(Color.green(p) - Color.green(colour)) < 6
                    && Math.abs(Color.blue(p) - Color.blue(colour)) < 6) n++;
            }
        }
        return n;
    }

    @Test
    public void widgetBridgeUpdateStoresTheReadingAndRedrawsEveryWidget() throws Exception {
        int[] ids = launcher.createWidgets(AuraWidgetProvider.class, R.layout.widget_aura, 2);

        WebPage page = WebPage.call(activity, "WidgetBridge", "update", reading("#FF8800"));

        // An empty result object means update resolved with no data. The stored JSON is then read
        // from the preferences file and key that the provider reads.
        assertEquals(0, page.result().length());
        String stored = activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("aura_widget", null);
        assertEquals(72, new JSONObject(stored).getInt("combined"));
        for (int id : ids) {
            Bitmap bitmap = drawn(id);
            assertTrue(count(bitmap, INNER_COLOUR) > 0);
            assertTrue(count(bitmap, INTENT_COLOUR) > 20);
            // Each widget must show the inner colour, the intent colour and the near-black rgb(8,
            // 8, 14), which proves both ids were redrawn.
            assertTrue(count(bitmap, Color.rgb(8, 8, 14)) > 20);
        }
    }

    @Test
    public void emptyStateAndBadColours() {
        int id = launcher.createWidget(AuraWidgetProvider.class, R.layout.widget_aura);
        Bitmap empty = drawn(id);
        assertTrue(count(empty, GREY_RING) > 20);
        assertTrue(count(empty, 0xFF9A9AB0) > 20);
        assertEquals(0, count(empty, INNER_COLOUR));

        // An unparsable hex must not stop drawing: the widget falls back to DEFAULT_HEX while the
        // inner colour still shows.
        WebPage.call(activity, "WidgetBridge", "update", reading("not-a-colour"));
        Bitmap badHex = drawn(id);
        assertTrue(count(badHex, DEFAULT_HEX) > 20);
        assertTrue(count(badHex, INNER_COLOUR) > 0);
    }

    private void resize(int id, int minWidthDp, int maxHeightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeightDp);
        AppWidgetManager.getInstance(activity).updateAppWidgetOptions(id, options);
    }

    @Test
    public void bitmapFollowsTheWidgetsSize() {
        WebPage.call(activity, "WidgetBridge", "update", reading("#FF8800"));
        int id = launcher.createWidget(AuraWidgetProvider.class, R.layout.widget_aura);
        // With no size options set yet, the test expects 320 px, which is 160 dp at xhdpi.
        assertEquals(320, drawn(id).getWidth());
        assertEquals(320, drawn(id).getHeight());

        resize(id, 250, 100);
        Bitmap compact = drawn(id);
        // A size of 250 by 100 dp gives 500 by 200 px, and at this size the intent colour is
        // expected to be missing.
        assertEquals(500, compact.getWidth());
        assertEquals(200, compact.getHeight());
        assertEquals(0, count(compact, INTENT_COLOUR));

        resize(id, 600, 120);
        Bitmap wide = drawn(id);
        // A width of 600 dp gives 800 px rather than 1200, so the width is expected to be capped,
        // while the 120 dp height still doubles to 240.
        assertEquals(800, wide.getWidth());
        assertEquals(240, wide.getHeight());
        assertTrue(count(wide, INTENT_COLOUR) > 20);
    }

    @Test
    public void refreshRereadsTheStoredReading() {
        int id = launcher.createWidget(AuraWidgetProvider.class, R.layout.widget_aura);
        activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).edit()
            .putString("aura_widget", reading("#FF8800").toString()).apply();
        // Writing the preferences directly redraws nothing. Only the refresh button's broadcast
        // does, and idling the main looper delivers it.
        assertEquals(0, count(drawn(id), INTENT_COLOUR));

        launcher.getViewFor(id).findViewById(R.id.widget_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(count(drawn(id), INTENT_COLOUR) > 20);
    }

    @Test
    public void tappingTheWidgetOpensTheApp() {
        int id = launcher.createWidget(AuraWidgetProvider.class, R.layout.widget_aura);

        launcher.getViewFor(id).findViewById(R.id.widget_image).performClick();

        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }
}
