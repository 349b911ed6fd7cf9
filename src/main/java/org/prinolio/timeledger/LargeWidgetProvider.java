/*
 * Draws the large home-screen widget: a progress ring, a status badge, a live countdown or
 * overtime clock, a per-day chart with a week total and streak, and a punch button. Every redraw
 * goes through updateAppWidget, which reads punch state and timestamps from the TimeLedgerPrefs
 * preferences, takes today's figures from DualWidgetProvider.calculateStats, and styles the card
 * for one of three states: overtime, in office, or out. Week data comes in through syncWeekData,
 * which stores it in the same preferences and then redraws. parseDays turns the stored JSON into
 * chart rows and patches today's row with live values. Button taps come back to onReceive, which
 * toggles the punch and redraws every instance.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LargeWidgetProvider extends AppWidgetProvider {
    /**
     * The same preferences file also holds the widget_punch_status, widget_target_finish_ms,
     * widget_session_start_ms, widget_last_exit_ms and widget_goal_ms values that updateAppWidget
     * reads, so other writers must use this exact name.
     */
    public static final String PREF_NAME = "TimeLedgerPrefs";
    public static final String ACTION_LARGE_TOGGLE_PUNCH = "org.prinolio.timeledger.ACTION_LARGE_TOGGLE_PUNCH";
    public static final String ACTION_UPDATE_LARGE_WIDGET = "org.prinolio.timeledger.ACTION_UPDATE_LARGE_WIDGET";

    public static final String KEY_WEEK_TOTAL_STR = "widget_large_week_total_str";
    public static final String KEY_STREAK_DAYS = "widget_large_streak_days";
    /**
     * Holds a JSON array of objects with dayLetter, workedMs, goalMs and isToday fields, in the
     * order the chart should show them; parseDays is its only reader here.
     */
    public static final String KEY_DAYS_JSON = "widget_large_days_json";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance is rebuilt from the same shared preferences, so all instances show
        // identical content.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call routes the standard widget broadcasts to onUpdate and the other
        // callbacks, so the custom actions below are checked only after that dispatch.
        super.onReceive(context, intent);
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LARGE_TOGGLE_PUNCH.equals(action)) {
            // The toggle intent is aimed at this class, so only this provider reacts here, and
            // only the large widgets are redrawn afterwards.
            DualWidgetProvider.togglePunchStatus(context);
            updateAllWidgets(context);
        } else if (ACTION_UPDATE_LARGE_WIDGET.equals(action)) {
            updateAllWidgets(context);
        }
    }

    public static void syncWeekData(Context context, String weekTotalStr, int streakDays, String daysJson) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so the updateAllWidgets call right after already reads the new week data.
            prefs.edit()
                .putString(KEY_WEEK_TOTAL_STR, weekTotalStr)
                .putInt(KEY_STREAK_DAYS, streakDays)
                .putString(KEY_DAYS_JSON, daysJson)
                .apply();
            // Any failure, including a failed redraw, is swallowed, so callers get no signal that
            // the widget was not updated.
            updateAllWidgets(context);
        } catch (Throwable t) {
            // Ignore
        }
    }

    public static void updateAllWidgets(Context context) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // With no large widget placed, the id array is empty and nothing is drawn; the stored
            // data still waits in preferences for the next update.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, LargeWidgetProvider.class));
            if (appWidgetIds != null && appWidgetIds.length > 0) {
                for (int appWidgetId : appWidgetIds) {
                    updateAppWidget(context, appWidgetManager, appWidgetId);
                }
            }
        } catch (Throwable t) {
            Log.e("TimeLedger", "Error in updateAllWidgets for LargeWidget", t);
        }
    }

    /**
     * Returns the chart rows, falling back to seven generated days when the JSON is missing, blank
     * or unparsable. A valid but empty array such as "[]" yields an empty list rather than the
     * fallback.
     */
    private static List<AuroraChartDrawer.DayData> parseDays(Context context, String jsonData, long todayWorkedMs, long todayGoalMs) {
        List<AuroraChartDrawer.DayData> days = new ArrayList<>();
        if (jsonData == null || jsonData.trim().isEmpty()) {
            // Generate default entries for the last seven days
            days.clear();
            long now = System.currentTimeMillis();
            String[] dayNames = {"S", "M", "T", "W", "T", "F", "S"};
            // Walks from six days ago (i = 6) up to today (i = 0), so the oldest day comes first
            // and today is last.
            for (int i = 6; i >= 0; i--) {
                Calendar cal = Calendar.getInstance();
                // Steps back in whole 24-hour spans of 86400000 ms each; with i = 3 the calendar
                // lands three days before now.
                cal.setTimeInMillis(now - i * 86400000L);
                // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting one indexes
                // dayNames directly, with Sunday at 0.
                int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
                // Any value outside 0..6 is clamped to index 0 so the array lookup cannot fail.
                if (dow < 0 || dow > 6) dow = 0;
                String dayLetter = dayNames[dow];
                boolean isToday = (i == 0);
                long work = isToday ? todayWorkedMs : 0L;
                // Past days get no worked time and a default goal: 16200000 ms (4.5 hours) when
                // dow is 5, which is Friday, and 28800000 ms (8 hours) on every other day. Only
                // today uses the live goal passed in.
                long goal = isToday ? todayGoalMs : (dow == 5 ? 16200000L : 28800000L);
                days.add(new AuroraChartDrawer.DayData(dayLetter, work, goal, isToday));
            }
            return days;
        }
        try {
            JSONArray array = new JSONArray(jsonData);
            // If any element is not an object, getJSONObject throws and control jumps to the catch
            // block, which discards the rows parsed so far and rebuilds the generated week.
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String dayLetter = obj.optString("dayLetter", "");
                long workedMs = obj.optLong("workedMs", 0L);
                // A row without goalMs defaults to 28800000 ms, which is 8 hours.
                long goalMs = obj.optLong("goalMs", 28800000L);
                boolean isToday = obj.optBoolean("isToday", false);
                // The stored figures for today may be stale, so its worked time is always replaced
                // with the live total. Its goal is replaced only when the live goal is positive,
                // so a zero live goal keeps the stored one.
                if (isToday) {
                    workedMs = todayWorkedMs;
                    if (todayGoalMs > 0) goalMs = todayGoalMs;
                }
                days.add(new AuroraChartDrawer.DayData(dayLetter, workedMs, goalMs, isToday));
            }
            return days;
        } catch (Throwable t) {
            // Parsing failed partway, so any rows already added are dropped before the same
            // seven-day fallback as above is built.
            days.clear();
            long now = System.currentTimeMillis();
            String[] dayNames = {"S", "M", "T", "W", "T", "F", "S"};
            for (int i = 6; i >= 0; i--) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(now - i * 86400000L);
                int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
                if (dow < 0 || dow > 6) dow = 0;
                String dayLetter = dayNames[dow];
                boolean isToday = (i == 0);
                long work = isToday ? todayWorkedMs : 0L;
                long goal = isToday ? todayGoalMs : (dow == 5 ? 16200000L : 28800000L);
                days.add(new AuroraChartDrawer.DayData(dayLetter, work, goal, isToday));
            }
            return days;
        }
    }

    private static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // The stats supply the overtime flag, ring progress, percent, today's effective total
            // and the remaining time that every section below depends on.
            DualWidgetProvider.WidgetStats stats = DualWidgetProvider.calculateStats(context);

            String punchStatus = prefs.getString("widget_punch_status", "out");
            long targetFinishMs = prefs.getLong("widget_target_finish_ms", 0L);
            long sessionStartMs = prefs.getLong("widget_session_start_ms", 0L);
            long lastExitMs = prefs.getLong("widget_last_exit_ms", 0L);
            // The default goal is computed on every call, even when a stored goal exists, because
            // Java evaluates the argument before getLong runs.
            long goalMs = prefs.getLong("widget_goal_ms", RemainingWidgetProvider.getTodayGoalMs(context, System.currentTimeMillis()));

            // Any stored status other than exactly "in", including the default "out", is treated
            // as out of office.
            boolean isInOffice = "in".equals(punchStatus);
            boolean isOvertime = stats.isOvertime;
            float progress = stats.progress;
            int percent = stats.percent;
            long effectiveTodayTotal = stats.effectiveTodayTotal;
            long remainingNow = stats.remainingNow;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_large);

            // Apply background drawable based on status
            if (isOvertime) {
                views.setInt(R.id.widget_large_root, "setBackgroundResource", R.drawable.widget_card_aurora_goal);
            } else if (isInOffice) {
                views.setInt(R.id.widget_large_root, "setBackgroundResource", R.drawable.widget_card_aurora_in);
            } else {
                views.setInt(R.id.widget_large_root, "setBackgroundResource", R.drawable.widget_card_aurora_out);
            }

            // 1. RING IMAGE
            try {
                // A null bitmap or a drawing exception leaves the ring image unset in this update
                // while the rest of the widget is still drawn.
                Bitmap ringBmp = AuroraRingDrawer.drawRing(200, progress, punchStatus, isOvertime);
                if (ringBmp != null) {
                    views.setImageViewBitmap(R.id.widget_large_ring_image, ringBmp);
                }
            } catch (Throwable t) {
                // Ignore drawing errors
            }

            // 2. SET INNER RING TEXTS
            if (isOvertime) {
                views.setTextViewText(R.id.widget_large_ring_title, "GOAL");
                views.setTextColor(R.id.widget_large_ring_title, Color.parseColor("#fbbf24"));
                views.setTextViewText(R.id.widget_large_ring_percent, percent + "%");
                views.setTextColor(R.id.widget_large_ring_percent, Color.parseColor("#fbbf24"));
                views.setTextViewText(R.id.widget_large_ring_sub, AuroraRingDrawer.formatDuration(effectiveTodayTotal));
                views.setTextColor(R.id.widget_large_ring_sub, Color.parseColor("#cbd5e1"));
            } else if (isInOffice) {
                views.setTextViewText(R.id.widget_large_ring_title, "PROGRESS");
                views.setTextColor(R.id.widget_large_ring_title, Color.parseColor("#94a3b8"));
                views.setTextViewText(R.id.widget_large_ring_percent, percent + "%");
                views.setTextColor(R.id.widget_large_ring_percent, Color.parseColor("#2dd4bf"));
                views.setTextViewText(R.id.widget_large_ring_sub, AuroraRingDrawer.formatDuration(effectiveTodayTotal) + " done");
                views.setTextColor(R.id.widget_large_ring_sub, Color.parseColor("#cbd5e1"));
            } else {
                views.setTextViewText(R.id.widget_large_ring_title, "TODAY");
                views.setTextColor(R.id.widget_large_ring_title, Color.parseColor("#94a3b8"));
                views.setTextViewText(R.id.widget_large_ring_percent, percent + "%");
                views.setTextColor(R.id.widget_large_ring_percent, Color.parseColor("#38bdf8"));
                views.setTextViewText(R.id.widget_large_ring_sub, effectiveTodayTotal > 0 ? AuroraRingDrawer.formatDuration(effectiveTodayTotal) + " done" : "0h 00m done");
                views.setTextColor(R.id.widget_large_ring_sub, Color.parseColor("#94a3b8"));
            }

            // 3. STATUS PILL BADGES
            if (isOvertime) {
                views.setInt(R.id.widget_large_status_badge, "setBackgroundResource", R.drawable.badge_pill_goal);
                views.setTextViewText(R.id.widget_large_status_badge, "• GOAL REACHED");
                views.setTextColor(R.id.widget_large_status_badge, Color.parseColor("#f5c451"));
            } else if (isInOffice) {
                views.setInt(R.id.widget_large_status_badge, "setBackgroundResource", R.drawable.badge_pill_in);
                views.setTextViewText(R.id.widget_large_status_badge, "• IN OFFICE");
                views.setTextColor(R.id.widget_large_status_badge, Color.parseColor("#5eead4"));
            } else {
                views.setInt(R.id.widget_large_status_badge, "setBackgroundResource", R.drawable.badge_pill_out);
                views.setTextViewText(R.id.widget_large_status_badge, "• OUT");
                views.setTextColor(R.id.widget_large_status_badge, Color.parseColor("#cbd5e1"));
            }

            // 4. ENTER TIME BADGE
            String enterTimeText = "";
            // A zero timestamp means none has been recorded, so the badge is cleared to an empty
            // string rather than showing a time.
            if (isInOffice && sessionStartMs > 0) {
                enterTimeText = "since " + AuroraRingDrawer.formatTimeShort(sessionStartMs);
                views.setTextViewText(R.id.widget_large_time_badge, enterTimeText);
            } else if (!isInOffice && lastExitMs > 0) {
                enterTimeText = "last exit " + AuroraRingDrawer.formatTimeShort(lastExitMs);
                views.setTextViewText(R.id.widget_large_time_badge, enterTimeText);
            } else {
                views.setTextViewText(R.id.widget_large_time_badge, "");
            }

            // 5. BODY CHRONOMETERS/LABEL/SUBLABEL
            if (isOvertime) {
                views.setTextViewText(R.id.widget_large_label, "OVERTIME");
                // The chronometer and the static text share one slot, so every branch sets both
                // visibilities and exactly one of them is shown.
                if (isInOffice && targetFinishMs > 0) {
                    views.setViewVisibility(R.id.widget_large_time_val, View.GONE);
                    views.setViewVisibility(R.id.widget_large_chronometer, View.VISIBLE);
                    // A Chronometer shows elapsedRealtime minus base. Counting up from base = now
                    // + remainingNow gives -remainingNow, so a remainingNow of -900000 ms (15
                    // minutes past the goal) puts the base 15 minutes in the past and the clock
                    // reads +15:00 and keeps rising.
                    long baseElapsed = SystemClock.elapsedRealtime() + remainingNow;
                    // setChronometerCountDown needs API 24, so on older versions only that call is
                    // skipped and the chronometer keeps its default upward count.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        views.setChronometerCountDown(R.id.widget_large_chronometer, false);
                    }
                    views.setChronometer(R.id.widget_large_chronometer, baseElapsed, "+%s", true);
                } else {
                    views.setViewVisibility(R.id.widget_large_chronometer, View.GONE);
                    views.setViewVisibility(R.id.widget_large_time_val, View.VISIBLE);
                    views.setTextViewText(R.id.widget_large_time_val, AuroraRingDrawer.formatRemaining(remainingNow));
                }
                if (targetFinishMs > 0) {
                    views.setTextViewText(R.id.widget_large_sub_label, "✓ Goal reached at " + AuroraRingDrawer.formatTime(targetFinishMs));
                } else {
                    views.setTextViewText(R.id.widget_large_sub_label, "Goal reached! 🎉");
                }
                views.setTextColor(R.id.widget_large_sub_label, Color.parseColor("#f5c451"));
            } else if (isInOffice) {
                views.setTextViewText(R.id.widget_large_label, "TIME LEFT");
                // Counting down needs API 24, so older versions show a static remaining-time text
                // instead, which only changes at the next redraw.
                if (targetFinishMs > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    views.setViewVisibility(R.id.widget_large_time_val, View.GONE);
                    views.setViewVisibility(R.id.widget_large_chronometer, View.VISIBLE);
                    // In countdown mode the clock shows base minus now, which is remainingNow. For
                    // example, 2 hours left puts the base 2 hours ahead, and the clock ticks down
                    // from 2:00:00.
                    long baseElapsed = SystemClock.elapsedRealtime() + remainingNow;
                    views.setChronometerCountDown(R.id.widget_large_chronometer, true);
                    views.setChronometer(R.id.widget_large_chronometer, baseElapsed, null, true);
                } else {
                    views.setViewVisibility(R.id.widget_large_chronometer, View.GONE);
                    views.setViewVisibility(R.id.widget_large_time_val, View.VISIBLE);
                    views.setTextViewText(R.id.widget_large_time_val, AuroraRingDrawer.formatRemaining(remainingNow));
                }
                if (targetFinishMs > 0) {
                    views.setTextViewText(R.id.widget_large_sub_label, "Exit at " + AuroraRingDrawer.formatTime(targetFinishMs));
                } else {
                    views.setTextViewText(R.id.widget_large_sub_label, "");
                }
                views.setTextColor(R.id.widget_large_sub_label, Color.parseColor("#f5c451"));
            } else {
                views.setTextViewText(R.id.widget_large_label, "STILL TO GO");
                views.setViewVisibility(R.id.widget_large_chronometer, View.GONE);
                views.setViewVisibility(R.id.widget_large_time_val, View.VISIBLE);
                views.setTextViewText(R.id.widget_large_time_val, AuroraRingDrawer.formatRemaining(remainingNow));
                // A positive total means some time was already logged today, which picks the "come
                // back" wording over the not-started wording.
                if (effectiveTodayTotal > 0) {
                    views.setTextViewText(R.id.widget_large_sub_label, "Back to finish the day");
                } else {
                    views.setTextViewText(R.id.widget_large_sub_label, "Ready when you are ☕");
                }
                views.setTextColor(R.id.widget_large_sub_label, Color.parseColor("#94a3b8"));
            }

            // 6. BOTTOM CHART AND STATS
            String weekTotalStr = prefs.getString(KEY_WEEK_TOTAL_STR, "");
            int streakDays = prefs.getInt(KEY_STREAK_DAYS, 0);
            String daysJson = prefs.getString(KEY_DAYS_JSON, "");

            // Today's row in the chart uses effectiveTodayTotal and the resolved goal, so the
            // chart agrees with the ring even when the stored JSON is older.
            List<AuroraChartDrawer.DayData> daysData = parseDays(context, daysJson, effectiveTodayTotal, goalMs);
            String weekStatsText = "";
            // A stored total string is shown as it is. Only when it is empty is the total summed
            // from the parsed rows, which include today's live value. For example, rows of 8h, 7h
            // and a live 3h are formatted from 18 hours.
            if (!weekTotalStr.isEmpty()) {
                weekStatsText = weekTotalStr;
            } else {
                long weekTotalMs = 0;
                for (AuroraChartDrawer.DayData d : daysData) {
                    weekTotalMs += d.workedMs;
                }
                weekStatsText = AuroraRingDrawer.formatDuration(weekTotalMs);
            }

            // The streak suffix is added only for a positive count, so a zero or missing streak
            // shows just the week total.
            if (streakDays > 0) {
                views.setTextViewText(R.id.widget_large_week_stats, weekStatsText + " · 🔥 " + streakDays + "-day streak");
            } else {
                views.setTextViewText(R.id.widget_large_week_stats, weekStatsText);
            }

            try {
                // The chart is drawn at 320 by 100 using the same goal and punch status as the
                // ring. A drawing failure leaves the image unset in this update without stopping
                // the rest.
                Bitmap chartBmp = AuroraChartDrawer.drawChart(320, 100, daysData, goalMs, punchStatus);
                if (chartBmp != null) {
                    views.setImageViewBitmap(R.id.widget_large_chart_image, chartBmp);
                }
            } catch (Throwable t) {
                // Ignore drawing errors
            }

            // 7. BUTTON ACTION
            if (isInOffice) {
                views.setInt(R.id.widget_large_punch_btn, "setBackgroundResource", R.drawable.btn_exit_building);
                views.setImageViewResource(R.id.widget_large_btn_icon, R.drawable.ic_btn_exit);
                views.setTextViewText(R.id.widget_large_btn_text, "Exit Building");
                views.setTextColor(R.id.widget_large_btn_text, Color.parseColor("#ffffff"));
            } else {
                views.setInt(R.id.widget_large_punch_btn, "setBackgroundResource", R.drawable.btn_enter_office);
                views.setImageViewResource(R.id.widget_large_btn_icon, R.drawable.ic_btn_enter);
                views.setTextViewText(R.id.widget_large_btn_text, "Enter Office");
                views.setTextColor(R.id.widget_large_btn_text, Color.parseColor("#043224"));
            }

            Intent toggleIntent = new Intent(context, LargeWidgetProvider.class);
            toggleIntent.setAction(ACTION_LARGE_TOGGLE_PUNCH);
            // The fixed request code 301 makes every large-widget instance share one broadcast
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place. FLAG_IMMUTABLE exists
            // only from API 23, hence the version check, and Android 12 and later reject a
            // PendingIntent that states neither mutability flag.
            PendingIntent togglePending = PendingIntent.getBroadcast(
                    context, 301, toggleIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );
            views.setOnClickPendingIntent(R.id.widget_large_punch_btn, togglePending);

            // 8. OPEN APP ON TAP
            Intent launchIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an already running MainActivity to the front
            // instead of stacking a new copy on top of it.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent launchPending = PendingIntent.getActivity(
                    context, 302, launchIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT
            );
            // The root, the ring and the chart all open the app, while the punch button keeps its
            // own toggle intent set above.
            views.setOnClickPendingIntent(R.id.widget_large_root, launchPending);
            views.setOnClickPendingIntent(R.id.widget_large_ring_container, launchPending);
            views.setOnClickPendingIntent(R.id.widget_large_chart_image, launchPending);

            // This replaces the instance's whole view state with these RemoteViews, which is why
            // each section sets every text and visibility in all of its branches.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        } catch (Throwable t) {
            // Errors are only logged, so the widget keeps whatever it last displayed until a later
            // update succeeds.
            Log.e("TimeLedger", "Error updating large widget: " + t.getMessage(), t);
        }
    }
}
