/*
 * Renders the punch-clock home-screen widget and turns taps on it into punch toggles. Drawing
 * combines the stored punch status and planned finish time with the figures from
 * DualWidgetProvider.calculateStats. For the card, badge and ring labels, overtime takes priority
 * over the in/out status. A tap sends ACTION_TOGGLE_PUNCH back to this provider, which hands the
 * toggle to DualWidgetProvider. ACTION_UPDATE_WIDGET, onUpdate and setStatus all end in
 * updateAppWidget for each placed instance.
 */
package org.prinolio.timeledger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

public class PunchWidgetProvider extends AppWidgetProvider {

    private static final String PREF_NAME = "TimeLedgerPrefs";
    /**
     * The tap intent built in updateAppWidget sends this action.
     */
    public static final String ACTION_TOGGLE_PUNCH = "org.prinolio.timeledger.ACTION_TOGGLE_PUNCH";
    public static final String ACTION_UPDATE_WIDGET = "org.prinolio.timeledger.ACTION_UPDATE_WIDGET";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        
        // A null intent yields a null action, which matches neither constant, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_TOGGLE_PUNCH.equals(action)) {
            togglePunchStatus(context);
        } else if (ACTION_UPDATE_WIDGET.equals(action)) {
            updateAllWidgets(context);
        }
    }

    private static void togglePunchStatus(Context context) {
        DualWidgetProvider.togglePunchStatus(context);
    }

    public static void setStatus(Context context, String status) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null status is stored as out. apply writes to disk in the background but updates the
        // in-memory preferences at once, so the redraw that follows already reads the new value.
        prefs.edit().putString("widget_punch_status", status == null ? "out" : status).apply();
        updateAllWidgets(context);
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, PunchWidgetProvider.class);
        // With no placed instances the array is empty and nothing is drawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        DualWidgetProvider.WidgetStats st  = DualWidgetProvider.calculateStats(context);
        // Any status other than exactly in, including the out default, is drawn as out.
        String  status    = prefs.getString("widget_punch_status", "out");
        // Zero means no planned finish time, which leaves the sub text empty in the in state.
        long    finishMs  = prefs.getLong("widget_target_finish_ms", 0);
        boolean isIn      = "in".equals(status);
        boolean overtime  = st.isOvertime;
        float   progress  = st.progress;
        int     percent   = st.percent;
        long    todaySafe = st.effectiveTodayTotal;
        long    remaining = st.remainingNow;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_punch);

        // ── Card background ───────────────────────────────────────────────────
        if (overtime) {
            // Overtime is checked before the status, so a session past its goal shows the goal
            // card even while still punched in.
            views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_card_aurora_goal);
        } else if (isIn) {
            views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_card_aurora_in);
        } else {
            views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_card_aurora_out);
        }

        // ── Status badge ──────────────────────────────────────────────────────
        if (overtime) {
            views.setInt(R.id.widget_status_badge, "setBackgroundResource", R.drawable.badge_pill_goal);
            views.setTextViewText(R.id.widget_status_badge, "• GOAL");
            views.setTextColor(R.id.widget_status_badge, Color.parseColor("#f5c451"));
            views.setTextViewText(R.id.widget_time_sub, "🎉");
            views.setTextColor(R.id.widget_time_sub, Color.parseColor("#f5c451"));
        } else if (isIn) {
            views.setInt(R.id.widget_status_badge, "setBackgroundResource", R.drawable.badge_pill_in);
            views.setTextViewText(R.id.widget_status_badge, "• IN");
            views.setTextColor(R.id.widget_status_badge, Color.parseColor("#5eead4"));
            // Show planned finish time, if one is set
            if (finishMs > 0) {
                views.setTextViewText(R.id.widget_time_sub, AuroraRingDrawer.formatTime(finishMs));
            } else {
                views.setTextViewText(R.id.widget_time_sub, "");
            }
            views.setTextColor(R.id.widget_time_sub, Color.parseColor("#f5c451"));
        } else {
            views.setInt(R.id.widget_status_badge, "setBackgroundResource", R.drawable.badge_pill_out);
            views.setTextViewText(R.id.widget_status_badge, "• OUT");
            views.setTextColor(R.id.widget_status_badge, Color.parseColor("#cbd5e1"));
            views.setTextViewText(R.id.widget_time_sub, "");
            views.setTextColor(R.id.widget_time_sub, Color.parseColor("#94a3b8"));
        }

        // ── Aurora ring bitmap ────────────────────────────────────────────────
        Bitmap ring = AuroraRingDrawer.drawRing(180, progress, status, overtime);
        // The status string goes to drawRing unchanged, so a stored value other than in or out
        // reaches it as it is.
        views.setImageViewBitmap(R.id.widget_ring_image, ring);

        // ── Ring center labels ────────────────────────────────────────────────
        if (overtime) {
            views.setTextViewText(R.id.widget_ring_title, "GOAL");
            views.setTextColor(R.id.widget_ring_title, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_ring_percent, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_ring_sub, AuroraRingDrawer.formatDuration(todaySafe));
            views.setTextColor(R.id.widget_ring_sub, Color.parseColor("#cbd5e1"));
        } else if (isIn) {
            views.setTextViewText(R.id.widget_ring_title, "DONE");
            views.setTextColor(R.id.widget_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_ring_percent, Color.parseColor("#2dd4bf"));
            views.setTextViewText(R.id.widget_ring_sub, AuroraRingDrawer.formatRemaining(remaining) + " left");
            views.setTextColor(R.id.widget_ring_sub, Color.parseColor("#cbd5e1"));
        } else {
            views.setTextViewText(R.id.widget_ring_title, "TODAY");
            views.setTextColor(R.id.widget_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_ring_percent, Color.parseColor("#38bdf8"));
            // When punched out with time already logged today, the day's total is shown. With
            // nothing logged yet (todaySafe 0), the remaining target is shown followed by to go.
            views.setTextViewText(R.id.widget_ring_sub,
                todaySafe > 0
                    ? AuroraRingDrawer.formatDuration(todaySafe)
                    : AuroraRingDrawer.formatRemaining(remaining) + " to go");
            views.setTextColor(R.id.widget_ring_sub, Color.parseColor("#94a3b8"));
        }

        // ── Tap action ────────────────────────────────────────────────────────
        Intent toggleIntent = new Intent(context, PunchWidgetProvider.class);
        // The explicit component together with the action makes the broadcast reach only this
        // provider's onReceive.
        toggleIntent.setAction(ACTION_TOGGLE_PUNCH);
        // Request code 0 with FLAG_UPDATE_CURRENT means every instance reuses one PendingIntent.
        // The intent carries no widget id, so a tap on any instance toggles the same stored
        // status.
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getBroadcast(
            context, 0, toggleIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT));

        // Failures are logged instead of thrown, so updateAllWidgets still goes on to the
        // remaining widget ids.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("TimeLedger", "Error updating punch widget: " + e.getMessage(), e);
        }
    }
}
