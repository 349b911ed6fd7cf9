/*
 * Renders the remaining-time home-screen widget. Each redraw reads punch state and timestamps from
 * the shared preferences file and takes progress and remaining time from
 * DualWidgetProvider.calculateStats. It then builds a RemoteViews whose background, ring bitmap,
 * badges and right column are picked from three states, checked in this order: overtime, then in,
 * then out. onUpdate and the custom broadcast both end in updateAppWidget for each widget id. The
 * static setters write through DualWidgetProvider and then call updateAllWidgets, so going through
 * them is what redraws these widgets right away.
 */
package org.prinolio.timeledger;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Aurora-themed remaining-time widget.
 *
 * Stats come from DualWidgetProvider.calculateStats(); data setters delegate to
 * DualWidgetProvider's static methods and then redraw these widgets.
 */
public class RemainingWidgetProvider extends AppWidgetProvider {

    /**
     * The same file holds the goal settings read by getTodayGoalHours and the widget_* keys read
     * in updateAppWidget.
     */
    private static final String PREF_NAME = "TimeLedgerPrefs";
    /**
     * When a broadcast with this action reaches onReceive, every instance of this widget is
     * redrawn.
     */
    public static final String ACTION_UPDATE_REMAINING = "org.prinolio.timeledger.ACTION_UPDATE_REMAINING";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id the host passes is redrawn on its own; an empty array does nothing.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive runs first so the standard widget broadcasts still reach onUpdate; the
        // custom action is handled on top of that.
        super.onReceive(context, intent);
        // A null intent gives a null action, and calling equals on the constant with null is
        // false, so nothing extra happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_UPDATE_REMAINING.equals(action)) {
            updateAllWidgets(context);
        }
    }

    // ---- Static helpers ----

    public static String getTodayKey() {
        // A fresh formatter is made per call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, so these zero-padded keys sort and compare as plain
        // strings on any device. The device's default time zone decides the day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getDateKey(long timeMs) {
        // Uses the same pattern as getTodayKey, so two instants on the same local day give equal
        // keys.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMs));
    }

    public static float getTodayGoalHours(Context context, long timeMs) {
        // Friday reads its own preference, which defaults to 4.0 hours. Every other day reads
        // setting_goal_hours, which defaults to 8.0. The weekday comes from a Calendar in the
        // default time zone.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMs);
        return cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                ? prefs.getFloat("setting_friday_goal_hours", 4.0f)
                : prefs.getFloat("setting_goal_hours", 8.0f);
    }

    public static long getTodayGoalMs(Context context, long timeMs) {
        // Hours become milliseconds by float multiplication, then a truncating cast: 8.0 h gives
        // 28,800,000 ms and 7.5 h gives 27,000,000 ms.
        return (long) (getTodayGoalHours(context, timeMs) * 3_600_000f);
    }

    public static void setRemainingData(Context context, String status,
            long remainingMs, String infoText) {
        // The data is written before the redraw so that updateAppWidget reads the new values.
        // Swapping the two calls would render stale state.
        DualWidgetProvider.setRemainingData(context, infoText, remainingMs, status);
        updateAllWidgets(context);
    }

    public static void setRemainingText(Context context, String remainingText) {
        // The same write-then-redraw order applies as in setRemainingData.
        DualWidgetProvider.setRemainingText(context, remainingText);
        updateAllWidgets(context);
    }

    public static void onPunchStatusChanged(Context context, String newStatus, long millis) {
        // The status change is recorded first so the redraw picks up the new "in"/"out" value and
        // punch time.
        DualWidgetProvider.onPunchStatusChanged(context, newStatus, millis);
        updateAllWidgets(context);
    }

    public static void updateAllWidgets(Context context) {
        // Only instances bound to this provider class are listed. Widgets of DualWidgetProvider
        // are not touched here, and an empty id array means nothing is redrawn.
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, RemainingWidgetProvider.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        for (int id : ids) {
            updateAppWidget(context, mgr, id);
        }
    }

    // ---- Rendering ----

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Overtime, progress, percent, today's total and remaining time all come from this one
        // call rather than from preferences. That keeps them consistent with each other within a
        // single redraw.
        DualWidgetProvider.WidgetStats stats = DualWidgetProvider.calculateStats(context);

        // Status defaults to "out". Timestamps default to 0, which later checks treat as unset.
        String status = prefs.getString("widget_punch_status", "out");
        long remainingTargetFinishMs = prefs.getLong("widget_target_finish_ms", 0);
        long currentSessionStartMs = prefs.getLong("widget_session_start_ms", 0);
        long lastExitMs = prefs.getLong("widget_last_exit_ms", 0);
        // A stored widget_goal_ms takes priority. Without one, today's goal is derived from the
        // settings and the current weekday.
        long dailyGoalMs = prefs.getLong("widget_goal_ms", getTodayGoalMs(context, System.currentTimeMillis()));
        // This rounds the goal to whole hours, with a floor of 1, for the "of Nh" text. For
        // example, 28,800,000 ms gives 8, 27,000,000 ms (7.5 h) rounds to 8, and 1,000,000 ms
        // rounds to 0 and is raised to 1.
        int goalHours = Math.max(1, Math.round(dailyGoalMs / 3_600_000f));

        // Any status other than exactly "in", including unknown values, is rendered as out.
        boolean isIn = "in".equals(status);
        boolean isOvertime = stats.isOvertime;
        float progress = stats.progress;
        int progPct = stats.percent;
        long effectiveTodayTotal = stats.effectiveTodayTotal;
        long remainingNow = stats.remainingNow;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_remaining);

        // ---- Card background (aurora by state) ------------------------------
        if (isOvertime) {
            // Overtime is checked before isIn here and in every later section, so goal-reached
            // styling wins even while punched in.
            views.setInt(R.id.widget_remaining_root, "setBackgroundResource",
                    R.drawable.widget_card_aurora_goal);
        } else if (isIn) {
            views.setInt(R.id.widget_remaining_root, "setBackgroundResource",
                    R.drawable.widget_card_aurora_in);
        } else {
            views.setInt(R.id.widget_remaining_root, "setBackgroundResource",
                    R.drawable.widget_card_aurora_out);
        }

        // ---- Ring: dynamic bitmap with aurora gradient ----------------------
        int bitmapSize = 220;
        // The ring is redrawn as a new 220-pixel bitmap on every update, using the same progress,
        // status and overtime flag as the text.
        views.setImageViewBitmap(R.id.widget_remaining_ring_image,
                AuroraRingDrawer.drawRing(bitmapSize, progress, status, isOvertime));

        // ---- Ring text (inside the ring) ------------------------------------
        if (isOvertime) {
            views.setTextViewText(R.id.widget_remaining_ring_title, "GOAL");
            views.setTextColor(R.id.widget_remaining_ring_title, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_remaining_ring_percent, progPct + "%");
            views.setTextColor(R.id.widget_remaining_ring_percent, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_remaining_ring_sub,
                    AuroraRingDrawer.formatDuration(effectiveTodayTotal));
            views.setTextColor(R.id.widget_remaining_ring_sub, Color.parseColor("#cbd5e1"));
        } else if (isIn) {
            views.setTextViewText(R.id.widget_remaining_ring_title, "DONE");
            views.setTextColor(R.id.widget_remaining_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_remaining_ring_percent, progPct + "%");
            views.setTextColor(R.id.widget_remaining_ring_percent, Color.parseColor("#2dd4bf"));
            views.setTextViewText(R.id.widget_remaining_ring_sub,
                    AuroraRingDrawer.formatDuration(effectiveTodayTotal));
            views.setTextColor(R.id.widget_remaining_ring_sub, Color.parseColor("#cbd5e1"));
        } else {
            views.setTextViewText(R.id.widget_remaining_ring_title, "TODAY");
            views.setTextColor(R.id.widget_remaining_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_remaining_ring_percent, progPct + "%");
            views.setTextColor(R.id.widget_remaining_ring_percent, Color.parseColor("#38bdf8"));
            // When nothing is logged yet, the sub text reads like "of 8h" instead of a zero
            // duration.
            views.setTextViewText(R.id.widget_remaining_ring_sub,
                    effectiveTodayTotal > 0
                            ? AuroraRingDrawer.formatDuration(effectiveTodayTotal)
                            : "of " + goalHours + "h");
            views.setTextColor(R.id.widget_remaining_ring_sub, Color.parseColor("#94a3b8"));
        }

        // ---- Status badge ---------------------------------------------------
        if (isOvertime) {
            views.setInt(R.id.widget_remaining_status_badge, "setBackgroundResource",
                    R.drawable.badge_pill_goal);
            views.setTextViewText(R.id.widget_remaining_status_badge, "\u2022 GOAL REACHED");
            views.setTextColor(R.id.widget_remaining_status_badge, Color.parseColor("#f5c451"));
        } else if (isIn) {
            views.setInt(R.id.widget_remaining_status_badge, "setBackgroundResource",
                    R.drawable.badge_pill_in);
            views.setTextViewText(R.id.widget_remaining_status_badge, "\u2022 IN OFFICE");
            views.setTextColor(R.id.widget_remaining_status_badge, Color.parseColor("#5eead4"));
        } else {
            views.setInt(R.id.widget_remaining_status_badge, "setBackgroundResource",
                    R.drawable.badge_pill_out);
            views.setTextViewText(R.id.widget_remaining_status_badge, "\u2022 OUT");
            views.setTextColor(R.id.widget_remaining_status_badge, Color.parseColor("#cbd5e1"));
        }

        // ---- Time info badge (since X / last exit X) ------------------------
        if (isIn && currentSessionStartMs > 0) {
            views.setTextViewText(R.id.widget_remaining_time_badge,
                    "since " + AuroraRingDrawer.formatTimeShort(currentSessionStartMs));
        } else if (!isIn && lastExitMs > 0) {
            views.setTextViewText(R.id.widget_remaining_time_badge,
                    "last exit " + AuroraRingDrawer.formatTimeShort(lastExitMs));
        } else {
            views.setTextViewText(R.id.widget_remaining_time_badge, "");
        }

        // ---- Right column: label, value and sub-label ----------------------
        if (isOvertime) {
            views.setTextViewText(R.id.widget_remaining_label, "OVERTIME");
            if (isIn && remainingTargetFinishMs > 0) {
                views.setViewVisibility(R.id.widget_remaining_val, View.GONE);
                views.setViewVisibility(R.id.widget_remaining_chronometer, View.VISIBLE);
                // The chronometer displays elapsedRealtime minus base, so with base = now +
                // remainingNow it starts at the negation of remainingNow and keeps counting up
                // with the "+" prefix.
                long now = SystemClock.elapsedRealtime();
                long base = now + remainingNow;
                // setChronometerCountDown exists only from API 24, hence the guard. Without the
                // call, the chronometer counts up.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    views.setChronometerCountDown(R.id.widget_remaining_chronometer, false);
                }
                views.setChronometer(R.id.widget_remaining_chronometer, base, "+%s", true);
            } else {
                // When punched out, or when no finish time is stored, a fixed value is shown that
                // changes only on the next redraw.
                views.setViewVisibility(R.id.widget_remaining_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_remaining_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_remaining_val,
                        AuroraRingDrawer.formatRemaining(remainingNow));
            }
            // A stored finish time is shown as the time the goal was reached; otherwise a generic
            // message is shown.
            if (remainingTargetFinishMs > 0) {
                views.setTextViewText(R.id.widget_remaining_sub_label,
                        "\u2713 Goal reached at " + AuroraRingDrawer.formatTime(remainingTargetFinishMs));
            } else {
                views.setTextViewText(R.id.widget_remaining_sub_label, "Goal reached! \uD83C\uDF89");
            }
            views.setTextColor(R.id.widget_remaining_sub_label, Color.parseColor("#f5c451"));
        } else if (isIn) {
            views.setTextViewText(R.id.widget_remaining_label, "TIME LEFT");
            // A live countdown needs both a stored finish time and API 24. Older devices fall back
            // to static text that only changes on the next redraw.
            if (remainingTargetFinishMs > 0 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                views.setViewVisibility(R.id.widget_remaining_val, View.GONE);
                views.setViewVisibility(R.id.widget_remaining_chronometer, View.VISIBLE);
                long now = SystemClock.elapsedRealtime();
                // Chronometer bases use elapsedRealtime, so the remaining duration is added to it.
                // Counting down then shows base minus now, which equals remainingNow at the time
                // of this redraw.
                long targetElapsed = now + remainingNow;
                views.setChronometerCountDown(R.id.widget_remaining_chronometer, true);
                views.setChronometer(R.id.widget_remaining_chronometer, targetElapsed, null, true);
            } else {
                views.setViewVisibility(R.id.widget_remaining_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_remaining_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_remaining_val,
                        AuroraRingDrawer.formatRemaining(remainingNow));
            }
            if (remainingTargetFinishMs > 0) {
                views.setTextViewText(R.id.widget_remaining_sub_label,
                        "Exit at " + AuroraRingDrawer.formatTime(remainingTargetFinishMs));
            } else {
                views.setTextViewText(R.id.widget_remaining_sub_label, "");
            }
            views.setTextColor(R.id.widget_remaining_sub_label, Color.parseColor("#f5c451"));
        } else if (effectiveTodayTotal >= dailyGoalMs && dailyGoalMs > 0) {
            views.setTextViewText(R.id.widget_remaining_label, "GOAL MET");
            views.setViewVisibility(R.id.widget_remaining_chronometer, View.GONE);
            views.setViewVisibility(R.id.widget_remaining_val, View.VISIBLE);
            views.setTextViewText(R.id.widget_remaining_val,
                    AuroraRingDrawer.formatDuration(effectiveTodayTotal));
            views.setTextViewText(R.id.widget_remaining_sub_label, "Nice work \u2728");
            views.setTextColor(R.id.widget_remaining_sub_label, Color.parseColor("#94a3b8"));
        } else {
            views.setTextViewText(R.id.widget_remaining_label, "STILL TO GO");
            views.setViewVisibility(R.id.widget_remaining_chronometer, View.GONE);
            views.setViewVisibility(R.id.widget_remaining_val, View.VISIBLE);
            views.setTextViewText(R.id.widget_remaining_val,
                    AuroraRingDrawer.formatRemaining(remainingNow));
            // A positive total means some time was already logged today, so the text invites a
            // return rather than a start.
            if (effectiveTodayTotal > 0) {
                views.setTextViewText(R.id.widget_remaining_sub_label, "Back to finish the day");
            } else {
                views.setTextViewText(R.id.widget_remaining_sub_label, "Ready when you are \u2615");
            }
            views.setTextColor(R.id.widget_remaining_sub_label, Color.parseColor("#94a3b8"));
        }

        // ---- Tap card -> open main app -------------------------------------
        Intent mainIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front instead of stacking another one.
        // NEW_TASK lets the activity be launched from outside an activity context.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent across updates
        // and instances. FLAG_IMMUTABLE is added where the platform supports it and is required
        // for PendingIntents on API 31 and later.
        PendingIntent mainPi = PendingIntent.getActivity(context, 0, mainIntent,
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_remaining_root, mainPi);

        try {
            // Failures from the widget host are logged rather than thrown, so one bad instance
            // does not stop updateAllWidgets from redrawing the rest.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("TimeLedger", "Error updating remaining widget: " + e.getMessage(), e);
        }
    }
}
