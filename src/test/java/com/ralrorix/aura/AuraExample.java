/*
 * Runs the app under Robolectric, adds one Aura widget as a launcher would, sends a reading
 * through the WidgetBridge plug-in as the web page would, and saves the drawn widget as a PNG for
 * viewing. It asserts nothing: the answers of the two plug-in calls and the bitmap's size are only
 * printed.
 */
package com.ralrorix.aura;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

/** Starts the app as the launcher and the web page would, and writes the widget to target/aura-widget.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AuraExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(activity));
        // The returned id is what getViewFor needs later to find this widget's rendered views.
        int widgetId = launcher.createWidget(AuraWidgetProvider.class, R.layout.widget_aura);

        JSObject reading = new JSObject().put("hasReading", true).put("combined", 72).put("coherence", 64)
            .put("env", 80).put("intent", "Focused calm").put("hex", "#FFB020").put("inner", "#22CC88")
            .put("outer", "#3366FF").put("at", System.currentTimeMillis());
        System.out.println("WidgetBridge.update " + reading + " -> "
            + WebPage.call(activity, "WidgetBridge", "update", reading).result());
        // This is asked without calling startMagnetometer first, so it prints whatever the plug-in
        // answers in that state.
        System.out.println("EmfScanner.getMagnetometer -> "
            + WebPage.call(activity, "EmfScanner", "getMagnetometer").result());

        ImageView image = launcher.getViewFor(widgetId).findViewById(R.id.widget_image);
        // Native graphics mode is what makes this bitmap hold drawn pixels. The target folder must
        // already exist, or the stream below throws.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        try (FileOutputStream out = new FileOutputStream("target/aura-widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Widget drawn to target/aura-widget.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
