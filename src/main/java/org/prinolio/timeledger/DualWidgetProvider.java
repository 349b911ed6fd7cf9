/*
 * Drives a home-screen widget that shows today's worked time against a daily goal and lets the
 * user punch in or out with one tap. All state lives in the TimeLedgerPrefs SharedPreferences file
 * under the KEY_ constants, which other parts of the app write through the static setters and
 * onPunchStatusChanged. calculateStats turns those stored values plus the current clock into a
 * WidgetStats snapshot. togglePunchStatus is reached from the widget button's broadcast: it
 * computes the new state, records the punch, rewrites the preferences, refreshes the widget
 * providers and notifies the running activity. updateAppWidget rebuilds the entire RemoteViews
 * from a fresh snapshot on every call, so each setter here ends with updateAllWidgets to push its
 * writes to the screen.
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
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no instance state; every value survives between broadcasts only through SharedPreferences,
 * since a new provider object may serve each broadcast.
 */
public class DualWidgetProvider extends AppWidgetProvider {

    /**
     * The toggle action is attached to the punch button's PendingIntent in updateAppWidget and
     * comes back through onReceive; the update action lets any sender force a redraw of every
     * widget by broadcast.
     */
    public static final String ACTION_DUAL_TOGGLE_PUNCH = "org.prinolio.timeledger.ACTION_DUAL_TOGGLE_PUNCH";
    public static final String ACTION_UPDATE_DUAL_WIDGET = "org.prinolio.timeledger.ACTION_UPDATE_DUAL_WIDGET";

    /**
     * Key set shared by this widget and the other components that read or write the same file;
     * KEY_REMAINING_DATE records which day the stored totals belong to and is compared against the
     * current day key to detect a new day.
     */
    public static final String PREF_NAME = "TimeLedgerPrefs";
    public static final String KEY_CURRENT_STATUS = "widget_punch_status";
    public static final String KEY_REMAINING_STR = "widget_remaining_time_str";
    public static final String KEY_TODAY_TOTAL_MS = "widget_today_total_ms";
    public static final String KEY_GOAL_MS = "widget_goal_ms";
    public static final String KEY_TARGET_FINISH_MS = "widget_target_finish_ms";
    public static final String KEY_REMAINING_MS = "widget_remaining_ms";
    public static final String KEY_REMAINING_DATE = "widget_remaining_date";
    public static final String KEY_SESSION_START_MS = "widget_session_start_ms";
    public static final String KEY_LAST_EXIT_MS = "widget_last_exit_ms";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn independently, but all of them show the same data because every
        // redraw reads the same preferences.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as the periodic update
        // into onUpdate, before the custom actions below are checked.
        super.onReceive(context, intent);
        // A null intent yields a null action, which matches neither constant, so the broadcast is
        // ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DUAL_TOGGLE_PUNCH.equals(action)) {
            togglePunchStatus(context);
        } else if (ACTION_UPDATE_DUAL_WIDGET.equals(action)) {
            updateAllWidgets(context);
        }
    }

    /**
     * Immutable snapshot returned by calculateStats. progress is not clamped, so 9h worked against
     * an 8h goal gives 1.125 and percent 113; remainingNow goes negative once the goal is passed.
     */
    public static class WidgetStats {
        public final long effectiveTodayTotal;
        public final long remainingNow;
        public final boolean isOvertime;
        public final float progress;
        public final int percent;

        public WidgetStats(long effectiveTodayTotal, long remainingNow, boolean isOvertime,
                    float progress, int percent) {
            this.effectiveTodayTotal = effectiveTodayTotal;
            this.remainingNow = remainingNow;
            this.isOvertime = isOvertime;
            this.progress = progress;
            this.percent = percent;
        }
    }

    /**
     * Reads the stored state, rolls it over to a new day when needed, and projects the live
     * figures for this instant without writing anything except during the rollover.
     * togglePunchStatus and updateAppWidget both depend on it, so a change here alters both the
     * saved punch state and the display.
     */
    public static WidgetStats calculateStats(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        String todayKey = RemainingWidgetProvider.getTodayKey();
        String storedDate = prefs.getString(KEY_REMAINING_DATE, "");
        String status = prefs.getString(KEY_CURRENT_STATUS, "out");
        boolean isIn = "in".equals(status);
        
        // The goal computed for today is only a fallback; a goal stored by an earlier punch or
        // sync takes priority.
        long fallbackGoalMs = RemainingWidgetProvider.getTodayGoalMs(context, now);
        long goalMs = prefs.getLong(KEY_GOAL_MS, fallbackGoalMs);
        // Keeps the goal positive, defaulting to 8 hours (28,800,000 ms), so the progress division
        // and the overtime checks below always have a real target.
        if (goalMs <= 0) goalMs = 8 * 60 * 60 * 1000L;

        // Auto-roll day if date changed (ONLY IF CLOCKED OUT)
        if (!todayKey.equals(storedDate) && !isIn) {
            // The rollover runs only while clocked out, so a session still open past midnight
            // keeps the previous day's figures until it is closed.
            long actualGoalMs = RemainingWidgetProvider.getTodayGoalMs(context, now);
            // Resets every time field in one apply so that other readers never see a new date
            // combined with the old totals; apply updates the in-memory values at once and writes
            // to disk later.
            prefs.edit().putString(KEY_REMAINING_DATE, todayKey)
                    .putLong(KEY_GOAL_MS, actualGoalMs)
                    .putLong(KEY_TODAY_TOTAL_MS, 0L)
                    .putLong(KEY_REMAINING_MS, actualGoalMs)
                    .putLong(KEY_TARGET_FINISH_MS, 0L)
                    .putLong(KEY_SESSION_START_MS, 0L)
                    .putLong(KEY_LAST_EXIT_MS, 0L)
                    .putString(KEY_REMAINING_STR, AuroraRingDrawer.formatRemaining(actualGoalMs))
                    .apply();
            // A fresh day starts with nothing worked, the full goal remaining, and 0% progress.
            return new WidgetStats(0, actualGoalMs, false, 0f, 0);
        }

        long targetFinishMs = prefs.getLong(KEY_TARGET_FINISH_MS, 0L);
        long remainingMs = prefs.getLong(KEY_REMAINING_MS, goalMs);
        long todayTotalMs = prefs.getLong(KEY_TODAY_TOTAL_MS, 0L);
        long sessionStartMs = prefs.getLong(KEY_SESSION_START_MS, 0L);

        // Clocked in: the live figures are projected from either the fixed finish time or the
        // session start.
        if (isIn) {
            // PRIORITIZE targetFinishMs if we have it
            if (targetFinishMs > 0) {
                // The finish time was set at clock-in as start plus remaining, so counting back
                // from it gives the live figure. Example: goal 8h and finish 3h from now gives
                // remaining 3h, total 5h, progress 0.625 and percent 63.
                remainingMs = targetFinishMs - now;
                todayTotalMs = Math.max(0, goalMs - remainingMs);
            } else if (sessionStartMs > 0 && now >= sessionStartMs) {
                todayTotalMs = Math.max(0, todayTotalMs + (now - sessionStartMs));
                remainingMs = goalMs - todayTotalMs;
            }
        } else {
            // When clocked out, infer today total from the locked remainingMs target
            todayTotalMs = Math.max(0, goalMs - remainingMs);
        }

        // Any of three conditions marks overtime: clocked in past the finish time, clocked out
        // with a negative locked remainder, or the total reaching the goal. For example, clocked
        // in 30 minutes past the finish time gives remaining -30m and overtime.
        boolean isOvertime = (isIn && targetFinishMs > 0 && remainingMs <= 0) || (!isIn && remainingMs < 0) || (todayTotalMs >= goalMs);
        // The goal is already forced positive above, so the zero branch only guards against later
        // edits.
        float progress = goalMs > 0 ? (todayTotalMs / (float) goalMs) : 0f;
        int percent = Math.round(progress * 100);
        return new WidgetStats(todayTotalMs, remainingMs, isOvertime, progress, percent);
    }

    /**
     * Flips between "in" and "out" and derives the new timing from the live stats so that time
     * already worked carries into the saved state.
     */
    public static void togglePunchStatus(Context context) {
        // Locks on the PendingPunchStore class object, so toggles inside this process run one at a
        // time and cannot both read the same old status.
        synchronized (PendingPunchStore.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String status = prefs.getString(KEY_CURRENT_STATUS, "out");
            String newStatus = "in".equals(status) ? "out" : "in";
            
            long now = System.currentTimeMillis();
            // Formats the day with a fixed pattern and Locale.US, so the stored key does not
            // change with the device language.
            String todayKey = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
            // Read before calculateStats runs; a clocked-out rollover inside that call does not
            // change this value, so the new-day branch below still sees the old date.
            String storedDate = prefs.getString(KEY_REMAINING_DATE, "");
            
            // When clocked in, remainingNow is finish time minus now, so clocking out locks in
            // exactly the time left at this moment.
            WidgetStats stats = calculateStats(context);
            long goalMs = prefs.getLong(KEY_GOAL_MS, RemainingWidgetProvider.getTodayGoalMs(context, now));
            
            long remainingMs = stats.remainingNow;
            long todayTotal = stats.effectiveTodayTotal;
            long sessionStartMs = prefs.getLong(KEY_SESSION_START_MS, 0L);
            long lastExitMs = prefs.getLong(KEY_LAST_EXIT_MS, 0L);
            
            // Any toggle on a new date starts from the day's goal and zero worked, including a
            // clock-out that closes a session begun on an earlier day.
            if (!todayKey.equals(storedDate)) {
                goalMs = RemainingWidgetProvider.getTodayGoalMs(context, now);
                remainingMs = goalMs;
                todayTotal = 0L;
                sessionStartMs = 0L;
                lastExitMs = 0L;
            }
            
            long targetFinishMs = 0L;
            
            if ("in".equals(newStatus)) {
                // Clocking In
                targetFinishMs = now + remainingMs;
                sessionStartMs = now;
                
                // Reschedule reminder and exit alerts
                NotificationBridge.scheduleNativeGoalAlarms(context, now, targetFinishMs);
            } else {
                // Clocking Out
                targetFinishMs = 0L;
                // The exit time feeds the "last exit" badge; with the finish time cleared,
                // calculateStats derives the total from the locked remaining value instead.
                lastExitMs = now;
                sessionStartMs = 0L;
                
                // Cancel alerts
                NotificationBridge.cancelAlarmStatic(context, "goal-reminder");
                NotificationBridge.cancelAlarmStatic(context, "goal-exit");
            }
            
            // 1. Append punch to the pending punch store
            PendingPunchStore.append(context, newStatus, now, "widget");
            
            // 2. Save the new state for all components
            prefs.edit()
                    .putString(KEY_CURRENT_STATUS, newStatus)
                    .putString(KEY_REMAINING_DATE, todayKey)
                    .putString("wifi_autoin_last_date", todayKey)
                    .putString("last_punch_date", todayKey)
                    .putLong(KEY_GOAL_MS, goalMs)
                    .putLong(KEY_TODAY_TOTAL_MS, todayTotal)
                    .putLong(KEY_REMAINING_MS, remainingMs)
                    .putLong(KEY_SESSION_START_MS, sessionStartMs)
                    .putLong(KEY_LAST_EXIT_MS, lastExitMs)
                    .putLong(KEY_TARGET_FINISH_MS, targetFinishMs)
                    .putString(KEY_REMAINING_STR, AuroraRingDrawer.formatRemaining(remainingMs))
                    .apply();
            
            // Update all widgets
            PunchWidgetProvider.updateAllWidgets(context);
            RemainingWidgetProvider.updateAllWidgets(context);
            // Each provider redraws from the preferences just written; apply has already updated
            // the in-memory values, so the redraws see the new state.
            updateAllWidgets(context);
            
            String message = "in".equals(newStatus) ? "Clocked In · Entered Office" : "Clocked Out · Left Office";
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            // 3. Notify the running activity, if any
            MainActivity instance = MainActivity.getInstance();
            if (instance != null) {
                instance.triggerWidgetPunch(newStatus, now);
            }
        }
    }

    /**
     * Changes only the status flag; the timing fields stay as they were, so calculateStats
     * interprets the old figures under the new status.
     */
    public static void setStatus(Context context, String status) {
        if (status == null) status = "out";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CURRENT_STATUS, status).apply();
        updateAllWidgets(context);
    }

    /**
     * Replaces the remaining-time state from an external value and derives the total from it. Goal
     * 8h with 2h remaining stores a total of 6h; a remainder of 9h is clamped to a total of 0.
     */
    public static void setRemainingData(Context context, String text, long remainingMs, String status) {
        if (text == null) text = "0h 00m";
        if (status == null) status = "out";
        
        long now = System.currentTimeMillis();
        String todayKey = RemainingWidgetProvider.getTodayKey();
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long goalMs = prefs.getLong(KEY_GOAL_MS, RemainingWidgetProvider.getTodayGoalMs(context, now));
        long todayTotal = Math.max(0, goalMs - remainingMs);
        
        prefs.edit()
                .putString(KEY_REMAINING_STR, text)
                .putLong(KEY_REMAINING_MS, remainingMs)
                .putLong(KEY_TARGET_FINISH_MS, now + remainingMs)
                .putString(KEY_CURRENT_STATUS, status)
                .putString(KEY_REMAINING_DATE, todayKey)
                .putLong(KEY_TODAY_TOTAL_MS, todayTotal)
                .apply();
        updateAllWidgets(context);
    }

    /**
     * Changes only the stored display string; the widgets here build their text from the numeric
     * fields, so this value is meant for other readers of the preferences.
     */
    public static void setRemainingText(Context context, String text) {
        if (text == null) text = "0h 00m";
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_REMAINING_STR, text).apply();
        updateAllWidgets(context);
    }

    /**
     * Overwrites the whole day state with values supplied by the caller and derives the remainder
     * as goal minus total. Goal 8h with 8h30 worked stores -30m, which calculateStats reports as
     * overtime.
     */
    public static void syncWidgetStats(Context context, String status, long todayTotalMs, 
                                       long goalMs, long sessionStartMs, long lastExitMs) {
        if (status == null) status = "out";
        long now = System.currentTimeMillis();
        long remainingMs = goalMs - todayTotalMs;
        String todayKey = RemainingWidgetProvider.getTodayKey();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_CURRENT_STATUS, status)
                .putLong(KEY_TODAY_TOTAL_MS, todayTotalMs)
                .putLong(KEY_GOAL_MS, goalMs)
                .putLong(KEY_SESSION_START_MS, sessionStartMs)
                .putLong(KEY_LAST_EXIT_MS, lastExitMs)
                .putLong(KEY_REMAINING_MS, remainingMs)
                .putLong(KEY_TARGET_FINISH_MS, now + remainingMs)
                .putString(KEY_REMAINING_STR, AuroraRingDrawer.formatRemaining(remainingMs))
                .putString(KEY_REMAINING_DATE, todayKey)
                .apply();
        updateAllWidgets(context);
    }

    /**
     * Applies a punch that happened at millis somewhere else in the app, mirroring
     * togglePunchStatus but without recording the punch again, showing a toast or notifying the
     * activity.
     */
    public static void onPunchStatusChanged(Context context, String status, long millis) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // The day is taken from the punch time rather than the current clock, so a punch reported
        // late is filed under its own day.
        String todayKey = RemainingWidgetProvider.getDateKey(millis);
        String storedDate = prefs.getString(KEY_REMAINING_DATE, "");
        String currentStoredStatus = prefs.getString(KEY_CURRENT_STATUS, "out");
        
        // A status that matches the stored one is a repeat and changes nothing, so duplicate
        // reports are harmless. A null status passes this check and is treated as a clock-out
        // below.
        if (status != null && status.equals(currentStoredStatus)) {
            return;
        }
        
        long goalMs = prefs.getLong(KEY_GOAL_MS, RemainingWidgetProvider.getTodayGoalMs(context, millis));
        long todayTotal = prefs.getLong(KEY_TODAY_TOTAL_MS, 0L);
        long remainingMs;
        long targetFinishMs;
        
        // On a new day the remainder restarts at the full goal and the finish time is cleared, so
        // the clock-out branch keeps that full remainder.
        if (!todayKey.equals(storedDate)) {
            remainingMs = RemainingWidgetProvider.getTodayGoalMs(context, millis);
            goalMs = remainingMs;
            todayTotal = 0L;
            targetFinishMs = 0L;
        } else {
            remainingMs = prefs.getLong(KEY_REMAINING_MS, goalMs);
            targetFinishMs = prefs.getLong(KEY_TARGET_FINISH_MS, 0L);
        }
        
        if ("in".equals(status)) {
            // Clocked In
            targetFinishMs = millis + remainingMs;
            
            prefs.edit()
                    .putString(KEY_CURRENT_STATUS, "in")
                    .putString(KEY_REMAINING_DATE, todayKey)
                    .putLong(KEY_GOAL_MS, goalMs)
                    .putLong(KEY_TODAY_TOTAL_MS, todayTotal)
                    .putLong(KEY_REMAINING_MS, remainingMs)
                    .putLong(KEY_TARGET_FINISH_MS, targetFinishMs)
                    .putLong(KEY_SESSION_START_MS, millis)
                    .apply();
            
            NotificationBridge.scheduleNativeGoalAlarms(context, millis, targetFinishMs);
        } else {
            // Clocked Out
            if (targetFinishMs > 0) {
                remainingMs = targetFinishMs - millis;
                todayTotal = Math.max(0, goalMs - remainingMs);
            }
            
            prefs.edit()
                    .putString(KEY_CURRENT_STATUS, "out")
                    .putString(KEY_REMAINING_DATE, todayKey)
                    .putLong(KEY_GOAL_MS, goalMs)
                    .putLong(KEY_TODAY_TOTAL_MS, todayTotal)
                    .putLong(KEY_REMAINING_MS, remainingMs)
                    .putLong(KEY_LAST_EXIT_MS, millis)
                    .putLong(KEY_SESSION_START_MS, 0L)
                    .putLong(KEY_TARGET_FINISH_MS, 0L)
                    .putString(KEY_REMAINING_STR, AuroraRingDrawer.formatRemaining(remainingMs))
                    .apply();
            
            NotificationBridge.cancelAlarmStatic(context, "goal-reminder");
            NotificationBridge.cancelAlarmStatic(context, "goal-exit");
        }
        // Redraws on both branches; an early return for a repeated status skips the redraw.
        updateAllWidgets(context);
    }

    /**
     * Redraws every placed instance of this widget and then has the large widget do the same, so
     * any setter here also refreshes that widget.
     */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, DualWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // Runs even when no dual widget is placed, because the loop above is simply empty.
        LargeWidgetProvider.updateAllWidgets(context);
    }

    /**
     * Builds a fresh RemoteViews for one widget id, setting every view, because a RemoteViews
     * update replaces what is shown rather than merging with it.
     */
    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // calculateStats may perform the day rollover itself, so a redraw after midnight while
        // clocked out also resets the stored day.
        WidgetStats stats = calculateStats(context);

        String status = prefs.getString(KEY_CURRENT_STATUS, "out");
        long targetFinishMs = prefs.getLong(KEY_TARGET_FINISH_MS, 0L);
        long sessionStartMs = prefs.getLong(KEY_SESSION_START_MS, 0L);
        long lastExitMs = prefs.getLong(KEY_LAST_EXIT_MS, 0L);
        long now = System.currentTimeMillis();
        long goalMs = prefs.getLong(KEY_GOAL_MS, RemainingWidgetProvider.getTodayGoalMs(context, now));
        // Rounds the goal to whole hours for the "of Nh" caption, with a minimum of 1. A 7.5h goal
        // shows 8h and a zero goal shows 1h.
        int goalHours = Math.max(1, Math.round(goalMs / 3600000f));

        boolean isIn = "in".equals(status);
        boolean overtime = stats.isOvertime;
        float progress = stats.progress;
        int percent = stats.percent;
        long todayTotal = stats.effectiveTodayTotal;
        long remainingMs = stats.remainingNow;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dual);

        // 1. Root card background
        if (overtime) {
            views.setInt(R.id.widget_dual_root, "setBackgroundResource", R.drawable.widget_card_aurora_goal);
        } else if (isIn) {
            views.setInt(R.id.widget_dual_root, "setBackgroundResource", R.drawable.widget_card_aurora_in);
        } else {
            views.setInt(R.id.widget_dual_root, "setBackgroundResource", R.drawable.widget_card_aurora_out);
        }

        // 2. Ring bitmap (220px)
        Bitmap ringBitmap = AuroraRingDrawer.drawRing(220, progress, status, overtime);
        views.setImageViewBitmap(R.id.widget_dual_ring_image, ringBitmap);

        // 3. Ring Text Overlays
        if (overtime) {
            views.setTextViewText(R.id.widget_dual_ring_title, "GOAL");
            views.setTextColor(R.id.widget_dual_ring_title, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_dual_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_dual_ring_percent, Color.parseColor("#fbbf24"));
            views.setTextViewText(R.id.widget_dual_ring_sub, AuroraRingDrawer.formatDuration(todayTotal));
            views.setTextColor(R.id.widget_dual_ring_sub, Color.parseColor("#cbd5e1"));
        } else if (isIn) {
            views.setTextViewText(R.id.widget_dual_ring_title, "DONE");
            views.setTextColor(R.id.widget_dual_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_dual_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_dual_ring_percent, Color.parseColor("#2dd4bf"));
            views.setTextViewText(R.id.widget_dual_ring_sub, AuroraRingDrawer.formatDuration(todayTotal));
            views.setTextColor(R.id.widget_dual_ring_sub, Color.parseColor("#cbd5e1"));
        } else {
            views.setTextViewText(R.id.widget_dual_ring_title, "TODAY");
            views.setTextColor(R.id.widget_dual_ring_title, Color.parseColor("#94a3b8"));
            views.setTextViewText(R.id.widget_dual_ring_percent, percent + "%");
            views.setTextColor(R.id.widget_dual_ring_percent, Color.parseColor("#38bdf8"));
            // Before any work today, the caption shows the goal instead of a zero duration.
            if (todayTotal > 0) {
                views.setTextViewText(R.id.widget_dual_ring_sub, AuroraRingDrawer.formatDuration(todayTotal));
            } else {
                views.setTextViewText(R.id.widget_dual_ring_sub, "of " + goalHours + "h");
            }
            views.setTextColor(R.id.widget_dual_ring_sub, Color.parseColor("#94a3b8"));
        }

        // 4. Right Details panel badges
        if (overtime) {
            views.setInt(R.id.widget_dual_status_badge, "setBackgroundResource", R.drawable.badge_pill_goal);
            views.setTextViewText(R.id.widget_dual_status_badge, "• GOAL REACHED");
            views.setTextColor(R.id.widget_dual_status_badge, Color.parseColor("#f5c451"));
        } else if (isIn) {
            views.setInt(R.id.widget_dual_status_badge, "setBackgroundResource", R.drawable.badge_pill_in);
            views.setTextViewText(R.id.widget_dual_status_badge, "• IN OFFICE");
            views.setTextColor(R.id.widget_dual_status_badge, Color.parseColor("#5eead4"));
        } else {
            views.setInt(R.id.widget_dual_status_badge, "setBackgroundResource", R.drawable.badge_pill_out);
            views.setTextViewText(R.id.widget_dual_status_badge, "• OUT");
            views.setTextColor(R.id.widget_dual_status_badge, Color.parseColor("#cbd5e1"));
        }

        // The time badge is set to an empty string when neither time applies; leaving it unset
        // would keep text from a previous update.
        if (isIn && sessionStartMs > 0) {
            views.setTextViewText(R.id.widget_dual_time_badge, "since " + AuroraRingDrawer.formatTimeShort(sessionStartMs));
        } else if (!isIn && lastExitMs > 0) {
            views.setTextViewText(R.id.widget_dual_time_badge, "last exit " + AuroraRingDrawer.formatTimeShort(lastExitMs));
        } else {
            views.setTextViewText(R.id.widget_dual_time_badge, "");
        }

        // 5. Progress label, timer, and sub_label
        if (overtime) {
            views.setTextViewText(R.id.widget_dual_label, "OVERTIME");
            
            // The chronometer is used only while clocked in with a known finish time, because the
            // live overtime needs a base to count up from.
            if (isIn && targetFinishMs > 0) {
                views.setViewVisibility(R.id.widget_dual_time_val, View.GONE);
                views.setViewVisibility(R.id.widget_dual_chronometer, View.VISIBLE);
                // The base is the elapsed-realtime instant of the finish. With remainingMs at -15m
                // the base lies 15 minutes in the past, so the chronometer counts up from 15:00
                // and the "+%s" format shows "+15:00". Elapsed realtime is used because the
                // chronometer runs on that clock, not on wall-clock time.
                long chronoBase = SystemClock.elapsedRealtime() + remainingMs;
                // setChronometerCountDown exists only from API 24; earlier versions count up by
                // default, which is the direction wanted here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    views.setChronometerCountDown(R.id.widget_dual_chronometer, false);
                }
                views.setChronometer(R.id.widget_dual_chronometer, chronoBase, "+%s", true);
            } else {
                views.setViewVisibility(R.id.widget_dual_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_dual_time_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_dual_time_val, AuroraRingDrawer.formatRemaining(remainingMs));
            }
            
            if (targetFinishMs > 0) {
                views.setTextViewText(R.id.widget_dual_sub_label, "✓ Goal reached at " + AuroraRingDrawer.formatTime(targetFinishMs));
            } else {
                views.setTextViewText(R.id.widget_dual_sub_label, "Goal reached! 🎉");
            }
            views.setTextColor(R.id.widget_dual_sub_label, Color.parseColor("#f5c451"));
        } else if (isIn) {
            views.setTextViewText(R.id.widget_dual_label, "TIME LEFT");
            
            // The countdown needs API 24, so older devices fall back to a static remaining-time
            // string that changes only when the widget is redrawn.
            if (targetFinishMs > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                views.setViewVisibility(R.id.widget_dual_time_val, View.GONE);
                views.setViewVisibility(R.id.widget_dual_chronometer, View.VISIBLE);
                // A base in the future makes the countdown show the time left until the finish
                // time and then continue past zero.
                long chronoTargetRealTime = SystemClock.elapsedRealtime() + remainingMs;
                views.setChronometerCountDown(R.id.widget_dual_chronometer, true);
                views.setChronometer(R.id.widget_dual_chronometer, chronoTargetRealTime, null, true);
            } else {
                views.setViewVisibility(R.id.widget_dual_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_dual_time_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_dual_time_val, AuroraRingDrawer.formatRemaining(remainingMs));
            }
            
            if (targetFinishMs > 0) {
                views.setTextViewText(R.id.widget_dual_sub_label, "Exit at " + AuroraRingDrawer.formatTime(targetFinishMs));
            } else {
                views.setTextViewText(R.id.widget_dual_sub_label, "");
            }
            views.setTextColor(R.id.widget_dual_sub_label, Color.parseColor("#f5c451"));
        } else {
            // Out of office: either goal met or time still to go
            if (todayTotal >= goalMs && goalMs > 0) {
                views.setTextViewText(R.id.widget_dual_label, "GOAL MET");
                views.setViewVisibility(R.id.widget_dual_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_dual_time_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_dual_time_val, AuroraRingDrawer.formatDuration(todayTotal));
                views.setTextViewText(R.id.widget_dual_sub_label, "Nice work ✨");
                views.setTextColor(R.id.widget_dual_sub_label, Color.parseColor("#94a3b8"));
            } else {
                views.setTextViewText(R.id.widget_dual_label, "STILL TO GO");
                views.setViewVisibility(R.id.widget_dual_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_dual_time_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_dual_time_val, AuroraRingDrawer.formatRemaining(remainingMs));
                // The caption tells a break in the day apart from a day not yet started, based on
                // whether any time has been worked.
                if (todayTotal > 0) {
                    views.setTextViewText(R.id.widget_dual_sub_label, "Back to finish the day");
                } else {
                    views.setTextViewText(R.id.widget_dual_sub_label, "Ready when you are ☕");
                }
                views.setTextColor(R.id.widget_dual_sub_label, Color.parseColor("#94a3b8"));
            }
        }

        // 6. Toggle Punch Button background & content
        if (isIn) {
            views.setInt(R.id.widget_dual_punch_btn, "setBackgroundResource", R.drawable.btn_exit_building);
            views.setImageViewResource(R.id.widget_dual_btn_icon, R.drawable.ic_btn_exit);
            views.setTextViewText(R.id.widget_dual_btn_text, "Exit Building");
            views.setTextColor(R.id.widget_dual_btn_text, Color.parseColor("#ffffff"));
        } else {
            views.setInt(R.id.widget_dual_punch_btn, "setBackgroundResource", R.drawable.btn_enter_office);
            views.setImageViewResource(R.id.widget_dual_btn_icon, R.drawable.ic_btn_enter);
            views.setTextViewText(R.id.widget_dual_btn_text, "Enter Office");
            views.setTextColor(R.id.widget_dual_btn_text, Color.parseColor("#043224"));
        }

        // 7. Intents & PendingIntents
        Intent toggleIntent = new Intent(context, DualWidgetProvider.class);
        toggleIntent.setAction(ACTION_DUAL_TOGGLE_PUNCH);
        // The broadcast returns to this provider with the toggle action. FLAG_IMMUTABLE exists
        // only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        PendingIntent tp = PendingIntent.getBroadcast(context, 201, toggleIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        Intent launchIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent lp = PendingIntent.getActivity(context, 202, launchIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // The button handles its own clicks, so a tap on it toggles the punch instead of opening
        // the app through the root's handler.
        views.setOnClickPendingIntent(R.id.widget_dual_punch_btn, tp);
        views.setOnClickPendingIntent(R.id.widget_dual_root, lp);
        views.setOnClickPendingIntent(R.id.widget_dual_ring_container, lp);

        // A failed update is logged and dropped, so one bad widget id does not stop the loop in
        // updateAllWidgets from redrawing the others.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            Log.e("TimeLedger", "Error updating dual widget: " + e.getMessage(), e);
        }
    }
}
