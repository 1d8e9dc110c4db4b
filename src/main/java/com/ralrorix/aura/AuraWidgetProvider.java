/*
 * Draws a home-screen widget as a single bitmap sized from the widget's reported dimensions,
 * showing the latest reading saved as JSON in SharedPreferences. onUpdate,
 * onAppWidgetOptionsChanged and the refresh broadcast all go through updateWidget, which reads a
 * Snapshot, renders it and pushes a RemoteViews carrying the bitmap and two tap targets. The orb
 * opens MainActivity. The refresh button sends ACTION_REFRESH back to this provider, which redraws
 * every placed instance. Drawing reads only the Snapshot, so a missing or unreadable reading still
 * produces the "--" placeholder.
 */
package com.ralrorix.aura;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import org.json.JSONObject;

// Home-screen "Aura Field" widget. The whole widget is drawn into ONE bitmap
// sized to the widget's current dimensions, so it scales with whatever size
// the user drags it to. It redraws from the latest reading stored in
// SharedPreferences.
public class AuraWidgetProvider extends AppWidgetProvider {

    /**
     * Preference file and key holding the reading as one JSON string. They are package-visible so
     * other classes in the package can use the same names.
     */
    static final String PREFS = "CapacitorStorage";
    static final String KEY   = "aura_widget";
    /**
     * Set on the refresh button's broadcast and matched in onReceive. Other broadcasts are handled
     * only by the superclass.
     */
    private static final String ACTION_REFRESH = "com.ralrorix.aura.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Each id is redrawn independently, because each instance can have its own size.
        for (int id : ids) updateWidget(context, mgr, id);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOptions) {
        // Called after a resize, so the bitmap is rebuilt at the new dimensions.
        updateWidget(context, mgr, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call comes first so the standard widget broadcasts are still turned into
        // onUpdate and the other callbacks.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) refreshAll(context);
    }

    /**
     * Static, so it can be called without a provider instance. It redraws every instance of this
     * provider currently placed.
     */
    static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, AuraWidgetProvider.class));
        for (int id : ids) updateWidget(context, mgr, id);
    }

    private static void updateWidget(Context context, AppWidgetManager mgr, int widgetId) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;

        // Target bitmap = the widget's current size (dp → px), clamped to a sane
        // max so we don't allocate a huge bitmap for a full-screen widget.
        Bundle opts = mgr.getAppWidgetOptions(widgetId);
        // Width comes from the minimum width and height from the maximum height. A missing bundle
        // or a zero value falls back to 160dp.
        int minWdp = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) : 0;
        int maxHdp = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) : 0;
        if (minWdp <= 0) minWdp = 160;
        if (maxHdp <= 0) maxHdp = 160;
        int w = Math.max(1, Math.round(minWdp * density));
        int h = Math.max(1, Math.round(maxHdp * density));
        // Example: density 2.75 gives MAX = 1100px, so a 500dp-wide widget (1375px) is drawn
        // 1100px wide.
        final int MAX = Math.round(400 * density);
        w = Math.min(w, MAX);
        h = Math.min(h, MAX);
        // A height under 120dp drops the text strip. Example: maxHdp 110 makes compact true, so
        // only the orb is drawn.
        boolean compact = maxHdp < 120;

        Snapshot s = readSnapshot(context);
        Bitmap bmp = render(w, h, density, compact, s);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_aura);
        views.setImageViewBitmap(R.id.widget_image, bmp);

        // Tap the orb → open the app.
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 0 and 1 keep the open and refresh PendingIntents distinct.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        PendingIntent openPi = PendingIntent.getActivity(context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_image, openPi);

        // Tap ⟳ → broadcast REFRESH to re-read shared prefs and redraw.
        Intent refresh = new Intent(context, AuraWidgetProvider.class).setAction(ACTION_REFRESH);
        PendingIntent refreshPi = PendingIntent.getBroadcast(context, 1, refresh,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPi);

        // Replaces the whole RemoteViews for this id, bitmap and click handlers together.
        mgr.updateAppWidget(widgetId, views);
    }

    // ── data ────────────────────────────────────────────────────────────
    private static class Snapshot {
        boolean hasReading = false;
        int combined = 0, coherence = 0, env = 0;
        String intent = "";
        int hex = 0xFF8B5CFF, inner = 0xFF404050, outer = 0xFF404050; // sensible empty defaults
        long at = 0;
    }

    /**
     * Starts from the Snapshot defaults and overwrites only the keys present in the JSON. With no
     * stored value, the untouched defaults are returned and hasReading stays false.
     */
    private static Snapshot readSnapshot(Context context) {
        Snapshot s = new Snapshot();
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String json = sp.getString(KEY, null);
            if (json == null) return s;
            JSONObject o = new JSONObject(json);
            s.hasReading = o.optBoolean("hasReading", false);
            s.combined = o.optInt("combined", 0);
            s.coherence = o.optInt("coherence", 0);
            s.env = o.optInt("env", 0);
            s.intent = o.optString("intent", "");
            s.hex = parse(o.optString("hex"), 0xFF8B5CFF);
            s.inner = parse(o.optString("inner"), 0xFF404050);
            s.outer = parse(o.optString("outer"), 0xFF404050);
            s.at = o.optLong("at", 0);
        } catch (Exception ignored) {}
        // Malformed JSON is swallowed above, so the fields assigned before the failure keep their
        // parsed values and the rest keep their defaults.
        return s;
    }

    /**
     * Null, empty and unparsable strings all yield the fallback, because Color.parseColor throws
     * on text it does not recognise.
     */
    private static int parse(String hex, int fallback) {
        try { return (hex == null || hex.isEmpty()) ? fallback : Color.parseColor(hex); }
        catch (Exception e) { return fallback; }
    }

    /**
     * Replaces only the top byte. Example: withAlpha(0xFF8B5CFF, 0x22) gives 0x228B5CFF.
     */
    private static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Uses whole-unit integer division. Example: a reading 5400 seconds old gives 5400/3600 = "1h
     * ago". A timestamp in the future gives a negative d, which falls into "just now".
     */
    private static String timeAgo(long at) {
        if (at <= 0) return "";
        long d = (System.currentTimeMillis() - at) / 1000;
        if (d < 60) return "just now";
        if (d < 3600) return (d / 60) + "m ago";
        if (d < 86400) return (d / 3600) + "h ago";
        return (d / 86400) + "d ago";
    }

    // ── drawing ─────────────────────────────────────────────────────────
    private static Bitmap render(int w, int h, float density, boolean compact, Snapshot s) {
        // Uses one Paint for every layer, so each step resets shader, style, colour and typeface
        // before it draws.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint pn = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Card background.
        float pad = 6 * density;
        float radius = 18 * density;
        pn.setStyle(Paint.Style.FILL);
        pn.setColor(0xFF1B1B28);
        c.drawRoundRect(new RectF(pad, pad, w - pad, h - pad), radius, radius, pn);

        // Without a reading both rings use the same muted grey instead of the stored colours.
        int innerCol = s.hasReading ? s.inner : 0xFF2A2A3C;
        int outerCol = s.hasReading ? s.outer : 0xFF2A2A3C;

        // Reserve a text strip at the bottom for non-compact layouts.
        float textBlock = compact ? 0 : 30 * density;
        float availW = w - pad * 2 - 8 * density;
        float availH = h - pad * 2 - 8 * density - textBlock;
        // The orb is square-fitted into the smaller dimension. Example: w = h = 440, density 2,
        // non-compact: availW = 440-24-16 = 400, availH = 400-60 = 340, so side = 340.
        float side = Math.min(availW, availH);
        float cx = w / 2f;
        // The ring sits just below the top padding, leaving the bottom strip free. Continuing the
        // example: cy = 12+8+170 = 190.
        float cy = pad + 4 * density + side / 2f;
        // Continuing: R = 170*0.94 = 159.8, and rIn = 159.8*0.58 ≈ 92.7.
        float R = (side / 2f) * 0.94f;      // outer ring radius
        float rIn = R * 0.58f;              // orb radius

        // Outer aura glow ring.
        pn.setShader(new RadialGradient(cx, cy, R,
            withAlpha(outerCol, 0x22), withAlpha(outerCol, 0x66),
            Shader.TileMode.CLAMP));
        pn.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, R, pn);
        pn.setShader(null);
        pn.setStyle(Paint.Style.STROKE);
        pn.setStrokeWidth(2 * density);
        pn.setColor(s.hasReading ? outerCol : 0xFF3A3A4C);
        c.drawCircle(cx, cy, R, pn);

        // Inner orb.
        pn.setStyle(Paint.Style.FILL);
        // The gradient centre is offset up and left of the orb centre and its radius exceeds the
        // orb, giving an off-centre highlight. Alpha falls from 0xFF to 0x88 toward the edge.
        pn.setShader(new RadialGradient(cx - rIn * 0.25f, cy - rIn * 0.3f, rIn * 1.4f,
            new int[]{ withAlpha(innerCol, 0xFF), withAlpha(innerCol, 0xCC), withAlpha(innerCol, 0x88) },
            new float[]{ 0f, 0.7f, 1f }, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, rIn, pn);
        pn.setShader(null);

        // Score number on the orb.
        pn.setColor(s.hasReading ? Color.rgb(8, 8, 14) : 0xFF9A9AB0);
        pn.setTypeface(Typeface.DEFAULT_BOLD);
        String num = s.hasReading ? String.valueOf(s.combined) : "--";
        float numSize = rIn * 0.9f;
        pn.setTextSize(numSize);
        float nw = pn.measureText(num);
        // The baseline is pushed a third of the text size below centre, so the digits sit roughly
        // centred on the orb.
        c.drawText(num, cx - nw / 2f, cy + numSize * 0.33f, pn);
        pn.setTypeface(Typeface.DEFAULT);
        pn.setTextSize(rIn * 0.26f);
        String lab = "FIELD";
        float lw = pn.measureText(lab);
        // The label is placed in the lower part of the orb, under the number, at about a quarter
        // of the orb radius in size.
        c.drawText(lab, cx - lw / 2f, cy + rIn * 0.72f, pn);

        // Text block under the ring (non-compact only), kept inside the card.
        if (!compact) {
            float ty = cy + R + 16 * density;
            // Keeps the title inside the card. In the 440px example ty = 190+159.8+32 = 381.8,
            // which is under the limit of 412, so no clamp is applied.
            if (ty > h - pad - 8 * density) ty = h - pad - 12 * density;
            pn.setTypeface(Typeface.DEFAULT_BOLD);
            pn.setTextSize(13 * density);
            pn.setColor(s.hasReading ? s.hex : 0xFF9A9AB0);
            String title = s.hasReading ? s.intent : "Tap to measure";
            float tw = pn.measureText(title);
            c.drawText(title, cx - tw / 2f, ty, pn);

            if (s.hasReading) {
                pn.setTypeface(Typeface.DEFAULT);
                pn.setTextSize(10.5f * density);
                pn.setColor(0xFF9A9AB0);
                // When there is no timestamp, timeAgo returns an empty string and the meta line
                // ends after the env value.
                String meta = "coh " + s.coherence + " · env " + s.env + "   " + timeAgo(s.at);
                float mw = pn.measureText(meta);
                c.drawText(meta, cx - mw / 2f, ty + 14 * density, pn);
            }
        }
        return bmp;
    }
}
