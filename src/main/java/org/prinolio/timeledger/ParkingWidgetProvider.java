/*
 * Renders the parking-timer home-screen widget from values kept in the shared TimeLedgerPrefs
 * file: an active flag, an expiry instant in wall-clock milliseconds and a duration in hours. The
 * system's onUpdate callback and the custom ACTION_UPDATE_PARKING broadcast both end in
 * updateAppWidget. That method picks one of three states (running, expired, stopped), fills a
 * fresh RemoteViews and pushes it to one widget id. The widget keeps no state of its own, so code
 * that writes those preference keys must then send the broadcast or call updateAllWidgets before
 * the change shows. In every state the card and its button open MainActivity with an open_parking
 * extra.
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
import android.os.SystemClock;
import android.widget.RemoteViews;

public class ParkingWidgetProvider extends AppWidgetProvider {

    /**
     * This must match the preference file where the parking keys are written; a different name
     * reads an empty file, and the widget then always shows the stopped state.
     */
    private static final String PREF_NAME = "TimeLedgerPrefs";
    /**
     * This custom action is the only one that onReceive handles itself; the standard widget
     * broadcasts go through the superclass.
     */
    public static final String ACTION_UPDATE_PARKING = "org.prinolio.timeledger.ACTION_UPDATE_PARKING";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call routes standard widget broadcasts to onUpdate, so without it the
        // system-driven refreshes would stop.
        super.onReceive(context, intent);
        if (intent != null && ACTION_UPDATE_PARKING.equals(intent.getAction())) {
            updateAllWidgets(context);
        }
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, ParkingWidgetProvider.class);
        // Finds every placed instance of this provider; with no widget on screen the array is
        // empty and nothing is drawn.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Missing keys fall back to inactive, no expiry and an 8-hour duration, and those defaults
        // land in the stopped branch.
        boolean isActive = prefs.getBoolean("parking_active", false);
        long expireMs = prefs.getLong("parking_expire_ms", 0);
        int durationHours = prefs.getInt("parking_hours", 8);

        long now = System.currentTimeMillis();
        // Zero or below once the expiry has passed, which selects the expired branch.
        long remainingMs = expireMs - now;

        // The 60L literal makes the product long before the multiplication, so the millisecond
        // total cannot overflow int. Example: 8 hours gives 28,800,000 ms; with 2 hours (7,200,000
        // ms) left, progress is (28,800,000 - 7,200,000) / 28,800,000 = 0.75. A zero duration
        // gives progress 0, and an expiry further away than the duration makes progress negative.
        long totalMs = durationHours * 60L * 60L * 1000L;
        float progress = (totalMs > 0) ? (float) (totalMs - remainingMs) / totalMs : 0f;

        // updateAppWidget replaces the widget's whole previous content with this object, so each
        // state below sets its views from scratch.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_parking);

        // Root background
        views.setInt(R.id.widget_parking_root, "setBackgroundResource", R.drawable.widget_card_aurora_in);

        // Active needs both the flag and a positive expiry; a flag without an expiry is drawn as
        // stopped.
        if (isActive && expireMs > 0) {
            if (remainingMs > 0) {
                // 1. Parking is Active (Timer is running down)
                Bitmap auroraRing = AuroraRingDrawer.drawRing(220, progress, "parking", false);
                views.setImageViewBitmap(R.id.widget_parking_ring_image, auroraRing);
                views.setTextViewText(R.id.widget_parking_ring_title, "PARKING");
                views.setTextViewText(R.id.widget_parking_ring_val, durationHours + "h");
                views.setTextColor(R.id.widget_parking_ring_val, Color.parseColor("#2dd4bf")); // Teal
                views.setTextViewText(R.id.widget_parking_ring_sub, "Auto alert");

                // Active Badge
                views.setInt(R.id.widget_parking_status_badge, "setBackgroundResource", R.drawable.badge_pill_in);
                views.setTextViewText(R.id.widget_parking_status_badge, "• PARKED");
                views.setTextColor(R.id.widget_parking_status_badge, Color.parseColor("#2dd4bf")); // Teal
                views.setTextViewText(R.id.widget_parking_time_badge, "Expires " + AuroraRingDrawer.formatTimeShort(expireMs));

                // Counter mode
                views.setTextViewText(R.id.widget_parking_label, "TIME LEFT");
                views.setViewVisibility(R.id.widget_parking_val, android.view.View.GONE);
                views.setViewVisibility(R.id.widget_parking_chronometer, android.view.View.VISIBLE);
                
                // setBase is relative to elapsedRealtime. expireElapsedRealtime = SystemClock.elapsedRealtime() + remainingMs
                long expireElapsedRealtime = SystemClock.elapsedRealtime() + remainingMs;
                // Count-down mode is only requested on Android N and later, where
                // setChronometerCountDown exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    views.setChronometerCountDown(R.id.widget_parking_chronometer, true);
                }
                views.setChronometer(R.id.widget_parking_chronometer, expireElapsedRealtime, null, true);
                views.setTextViewText(R.id.widget_parking_sub_label, "5-min early reminder active 🔔");
                views.setTextColor(R.id.widget_parking_sub_label, Color.parseColor("#64748b"));

                // Action: open the parking counter in the app
                views.setInt(R.id.widget_parking_action_btn, "setBackgroundResource", R.drawable.btn_parking_cancel);
                views.setTextViewText(R.id.widget_parking_btn_text, "Open Parking Counter");
                views.setTextColor(R.id.widget_parking_btn_text, Color.parseColor("#ff5252")); // Red
            } else {
                // 2. Parking is Expired (Timer is in overtime)
                Bitmap auroraRing = AuroraRingDrawer.drawRing(220, 1.0f, "goal", true);
                views.setImageViewBitmap(R.id.widget_parking_ring_image, auroraRing);
                views.setTextViewText(R.id.widget_parking_ring_title, "PARKING");
                views.setTextViewText(R.id.widget_parking_ring_val, durationHours + "h");
                views.setTextColor(R.id.widget_parking_ring_val, Color.parseColor("#fbbf24")); // Gold
                views.setTextViewText(R.id.widget_parking_ring_sub, "Expired");

                views.setInt(R.id.widget_parking_status_badge, "setBackgroundResource", R.drawable.badge_pill_goal);
                views.setTextViewText(R.id.widget_parking_status_badge, "• EXPIRED");
                views.setTextColor(R.id.widget_parking_status_badge, Color.parseColor("#fbbf24"));
                views.setTextViewText(R.id.widget_parking_time_badge, "Ended " + AuroraRingDrawer.formatTimeShort(expireMs));

                views.setTextViewText(R.id.widget_parking_label, "OVERDUE");
                views.setViewVisibility(R.id.widget_parking_chronometer, android.view.View.GONE);
                views.setViewVisibility(R.id.widget_parking_val, android.view.View.VISIBLE);
                // A fixed zero readout replaces the chronometer, so no overtime count is shown;
                // this text changes only on the next update.
                views.setTextViewText(R.id.widget_parking_val, "00:00:00");
                views.setTextColor(R.id.widget_parking_val, Color.parseColor("#fbbf24"));
                views.setTextViewText(R.id.widget_parking_sub_label, "Parking time has expired!");
                views.setTextColor(R.id.widget_parking_sub_label, Color.parseColor("#fbbf24"));

                views.setInt(R.id.widget_parking_action_btn, "setBackgroundResource", R.drawable.btn_parking_cancel);
                views.setTextViewText(R.id.widget_parking_btn_text, "Open Parking Counter");
                views.setTextColor(R.id.widget_parking_btn_text, Color.parseColor("#ff5252"));
            }
        } else {
            // 3. Parking is Stopped (No active timer)
            Bitmap emptyRing = AuroraRingDrawer.drawRing(220, 0f, "parking", false);
            views.setImageViewBitmap(R.id.widget_parking_ring_image, emptyRing);
            views.setTextViewText(R.id.widget_parking_ring_title, "PARKING");
            views.setTextViewText(R.id.widget_parking_ring_val, durationHours + "h");
            views.setTextColor(R.id.widget_parking_ring_val, Color.WHITE);
            views.setTextViewText(R.id.widget_parking_ring_sub, "Tap to set");

            views.setInt(R.id.widget_parking_status_badge, "setBackgroundResource", R.drawable.badge_pill_out);
            views.setTextViewText(R.id.widget_parking_status_badge, "• PARKING");
            views.setTextColor(R.id.widget_parking_status_badge, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_parking_time_badge, "--:--");

            views.setTextViewText(R.id.widget_parking_label, "TIME LEFT");
            views.setViewVisibility(R.id.widget_parking_chronometer, android.view.View.GONE);
            views.setViewVisibility(R.id.widget_parking_val, android.view.View.VISIBLE);
            views.setTextViewText(R.id.widget_parking_val, "--:--:--");
            views.setTextColor(R.id.widget_parking_val, Color.WHITE);
            views.setTextViewText(R.id.widget_parking_sub_label, "Tap to set parking timer");
            views.setTextColor(R.id.widget_parking_sub_label, Color.parseColor("#64748b"));

            // The stopped state gets its own button drawable and text, but the tap intent below is
            // the same in all three states.
            views.setInt(R.id.widget_parking_action_btn, "setBackgroundResource", R.drawable.btn_enter_office);
            views.setTextViewText(R.id.widget_parking_btn_text, "Set Parking Timer");
            views.setTextColor(R.id.widget_parking_btn_text, Color.parseColor("#043224"));
        }

        // Intent to open app with action to open Parking tab
        Intent mainIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward with this extra
        // instead of stacking a new instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.putExtra("action", "open_parking");
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE is added only from Android M on, where the flag is available.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 203, mainIntent, 
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT);

        // One PendingIntent is bound to both the card and the button, so a tap on either does the
        // same thing.
        views.setOnClickPendingIntent(R.id.widget_parking_root, mainPendingIntent);
        views.setOnClickPendingIntent(R.id.widget_parking_action_btn, mainPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
