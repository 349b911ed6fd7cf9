/*
 * Robolectric tests that drive MainActivity, the widget providers, WifiReceiver, AlarmReceiver,
 * NotificationBridge and PendingPunchStore, and check their effects through the shared
 * "TimeLedgerPrefs" preferences, widget badge text, scheduled alarms and posted notifications.
 * setUp fetches the application, those preferences and the widget manager shadow before each test,
 * and the private helpers read those results back. Widgets are created with createWidgets before
 * the action under test so the providers have an id to redraw. Preferences are seeded with
 * commit() so a receiver called right afterwards reads the new values.
 */
package org.prinolio.timeledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class TimeLedgerTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * setup() runs onCreate, which registers the activity as MainActivity's instance, so native
     * punches made afterwards reach its page.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
     * caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The tag of each scheduled alert alarm, or the action of the watchdog's. */
    private List<String> alarms() {
        List<String> tags = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alert alarms carry a tag extra while the watchdog alarm is known by its action; the
            // list keeps the shadow's scheduling order, which the exact List.of comparison further
            // down depends on.
            tags.add(intent.hasExtra(AlarmReceiver.EXTRA_TAG) ? intent.getStringExtra(AlarmReceiver.EXTRA_TAG) : intent.getAction());
        }
        return tags;
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The WifiManager shadow then returns this info from getConnectionInfo, which is how the
        // receiver sees the SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void startLoadsThePageWithItsInterfaces() {
        MainActivity activity = start();
        ShadowWebView page = web(activity);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("NotificationBridge") instanceof NotificationBridge);
        assertEquals(activity, MainActivity.getInstance());
    }

    @Test
    public void widgetPunchTogglesStateAlarmsAndReachesThePage() throws Exception {
        // The dual widget exists before the toggle so its badge can be checked, and the activity
        // is started so the punch can reach the page.
        int dual = widgets.createWidgets(DualWidgetProvider.class, R.layout.widget_dual, 1)[0];
        MainActivity activity = start();
        new DualWidgetProvider().onReceive(app, new Intent(DualWidgetProvider.ACTION_DUAL_TOGGLE_PUNCH));
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertEquals("• IN OFFICE", text(dual, R.id.widget_dual_status_badge));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() >= 2);
        assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("onNativePunch(\"in\""));
        // Besides the page call, the punch is queued exactly once in PendingPunchStore.
        assertEquals(1, new JSONArray(PendingPunchStore.read(app)).length());

        // The punch widget's toggle flips the same shared status key from "in" to "out", and the
        // dual widget's badge follows it.
        new PunchWidgetProvider().onReceive(app, new Intent(PunchWidgetProvider.ACTION_TOGGLE_PUNCH));
        assertEquals("out", prefs.getString("widget_punch_status", ""));
        assertEquals("• OUT", text(dual, R.id.widget_dual_status_badge));
    }

    @Test
    public void pageSyncReachesTheWidgets() throws Exception {
        int large = widgets.createWidgets(LargeWidgetProvider.class, R.layout.widget_large, 1)[0];
        MainActivity activity = start();
        // 9 hours worked (32,400,000 ms) against an 8-hour goal while out is what makes the large
        // widget show GOAL REACHED.
        activity.syncWidgetStats("out", 9 * 3600000.0, 8 * 3600000.0, 0, 0);
        activity.syncWeekData("30h 00m", 3, "[]");
        assertEquals("• GOAL REACHED", text(large, R.id.widget_large_status_badge));
        assertEquals("30h 00m · 🔥 3-day streak", text(large, R.id.widget_large_week_stats));
    }

    @Test
    public void remainingDataKeepsTextAndStatusApart() {
        // Status and display text go to separate keys, so the text "1h 00m" never replaces the
        // status "in".
        RemainingWidgetProvider.setRemainingData(app, "in", 3600000L, "1h 00m");
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertEquals("1h 00m", prefs.getString("widget_remaining_time_str", ""));
    }

    @Test
    public void wifiOnSavedSsidPunchesInOncePerDay() {
        MainActivity activity = start();
        activity.saveSettings(6, 3, true, "Office");
        Calendar monday = new GregorianCalendar(2026, Calendar.DECEMBER, 21, 12, 0);
        // This date is not a Friday, so the day's goal is the regular 6 hours rather than the
        // Friday 3.
        assertEquals(6f, RemainingWidgetProvider.getTodayGoalHours(app, monday.getTimeInMillis()), 0f);
        connectTo("Office");
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Connected to the saved SSID while out, one broadcast punches in, sets a finish time,
        // posts one notification and sends onNativePunch("in" to the page.
        new WifiReceiver().onReceive(app, changed);
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertTrue(prefs.getLong("widget_target_finish_ms", 0) > 0);
        assertEquals(1, notifications());
        assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("onNativePunch(\"in\""));
        new WifiReceiver().onReceive(app, changed);
        // Splitting on "wifi" gives two pieces only when the text occurs exactly once, so the
        // second broadcast on the same day queued no further Wi-Fi punch.
        assertTrue(PendingPunchStore.read(app).split("\"wifi\"").length == 2);
    }

    @Test
    public void wifiDoesNothingOnAnotherSsidWhenInOrAlreadyPunchedToday() {
        prefs.edit().putBoolean("wifi_autoin_enabled", true).putString("wifi_autoin_ssid", "Office").commit();
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connectTo("Cafe");
        new WifiReceiver().onReceive(app, changed);
        // A different SSID leaves the last auto-punch date unset.
        assertEquals("", prefs.getString("wifi_autoin_last_date", ""));

        connectTo("office");
        prefs.edit().putString("widget_punch_status", "in").commit();
        new WifiReceiver().onReceive(app, changed);
        // With status already "in", the broadcast on "office" still records today's key as the
        // last date.
        assertEquals(RemainingWidgetProvider.getTodayKey(), prefs.getString("wifi_autoin_last_date", ""));

        prefs.edit().putString("widget_punch_status", "out").remove("wifi_autoin_last_date").commit();
        // With status "out" and no date stored, this broadcast leaves status "out", records
        // today's key, queues no punch and posts no notification.
        new WifiReceiver().onReceive(app, changed);
        assertEquals("out", prefs.getString("widget_punch_status", ""));
        assertEquals(RemainingWidgetProvider.getTodayKey(), prefs.getString("wifi_autoin_last_date", ""));
        assertFalse(PendingPunchStore.hasPending(app));
        assertEquals(0, notifications());
    }

    @Test
    public void fireAlertPostsOncePerDayForGoalTags() {
        Intent fire = new Intent(AlarmReceiver.ACTION_FIRE_ALERT)
                .putExtra(AlarmReceiver.EXTRA_TITLE, "t").putExtra(AlarmReceiver.EXTRA_TAG, "goal-exit");
        broadcast(fire);
        broadcast(fire);
        // The same goal-exit tag fired twice on one day posts only one notification.
        assertEquals(1, notifications());
    }

    @Test
    public void watchdogPostsDueAlertsAndStaysScheduledOnlyWhileInOrParked() {
        long minuteAgo = System.currentTimeMillis() - 60000L;
        // Both the goal finish and the parking expiry are a minute overdue, so one run has two due
        // alerts.
        prefs.edit().putString("widget_punch_status", "in").putString("widget_remaining_date", RemainingWidgetProvider.getTodayKey())
                .putLong("widget_target_finish_ms", minuteAgo).putBoolean("parking_active", true)
                .putLong("parking_expire_ms", minuteAgo).commit();
        broadcast(new Intent(AlarmReceiver.ACTION_WATCHDOG_CHECK));
        broadcast(new Intent(AlarmReceiver.ACTION_WATCHDOG_CHECK));
        // Two runs still give two notifications in total, so each due alert is posted once, not
        // once per run.
        assertEquals(2, notifications());
        assertTrue(alarms().contains(AlarmReceiver.ACTION_WATCHDOG_CHECK));

        prefs.edit().putString("widget_punch_status", "out").commit();
        broadcast(new Intent(AlarmReceiver.ACTION_WATCHDOG_CHECK));
        // Being out while still parked keeps the watchdog scheduled; only out and unparked
        // together cancel it.
        assertTrue(alarms().contains(AlarmReceiver.ACTION_WATCHDOG_CHECK));
        prefs.edit().putBoolean("parking_active", false).commit();
        broadcast(new Intent(AlarmReceiver.ACTION_WATCHDOG_CHECK));
        assertFalse(alarms().contains(AlarmReceiver.ACTION_WATCHDOG_CHECK));
    }

    @Test
    public void goalAndParkingAlarmsAreScheduledOnlyAheadAndCancelled() {
        long now = System.currentTimeMillis();
        NotificationBridge.scheduleNativeGoalAlarms(app, now, now + 10 * 60000L);
        // A finish ten minutes ahead schedules exactly the goal-exit alarm followed by the
        // watchdog.
        assertEquals(List.of("goal-exit", AlarmReceiver.ACTION_WATCHDOG_CHECK), alarms());

        // An expiry 20 minutes ahead schedules both parking alarms and sets parking_active; the
        // call with false cancels both.
        NotificationBridge.syncParkingNative(app, true, 1, now + 20 * 60000L);
        assertTrue(alarms().containsAll(List.of("parking-reminder", "parking-expired")));
        assertTrue(prefs.getBoolean("parking_active", false));
        NotificationBridge.syncParkingNative(app, false, 1, now + 20 * 60000L);
        assertFalse(alarms().contains("parking-reminder") || alarms().contains("parking-expired"));
    }

    @Test
    public void eachWidgetRedrawsOnUpdateAndOnItsOwnAction() throws Exception {
        // These five parallel lists must stay in the same order: index i pairs a provider with its
        // layout, badge view and own update action.
        List<Class<? extends AppWidgetProvider>> providers = List.of(PunchWidgetProvider.class, RemainingWidgetProvider.class,
                LargeWidgetProvider.class, DualWidgetProvider.class, ParkingWidgetProvider.class);
        int[] layouts = {R.layout.widget_punch, R.layout.widget_remaining, R.layout.widget_large,
                R.layout.widget_dual, R.layout.widget_parking};
        int[] badges = {R.id.widget_status_badge, R.id.widget_remaining_status_badge, R.id.widget_large_status_badge,
                R.id.widget_dual_status_badge, R.id.widget_parking_status_badge};
        String[] actions = {PunchWidgetProvider.ACTION_UPDATE_WIDGET, RemainingWidgetProvider.ACTION_UPDATE_REMAINING,
                LargeWidgetProvider.ACTION_UPDATE_LARGE_WIDGET, DualWidgetProvider.ACTION_UPDATE_DUAL_WIDGET,
                ParkingWidgetProvider.ACTION_UPDATE_PARKING};
        int[] ids = new int[providers.size()];
        String[] idle = new String[providers.size()];
        for (int i = 0; i < providers.size(); i++) {
            ids[i] = widgets.createWidgets(providers.get(i), layouts[i], 1)[0];
            // Badge text drawn from default preferences, kept as the idle reference for each
            // widget.
            idle[i] = text(ids[i], badges[i]);
        }
        long inAnHour = System.currentTimeMillis() + 3600000L;
        // Status in, goal finish and parking expiry an hour ahead: state every badge should show
        // differently from idle.
        prefs.edit().putString("widget_punch_status", "in").putString("widget_remaining_date", RemainingWidgetProvider.getTodayKey())
                .putLong("widget_target_finish_ms", inAnHour).putBoolean("parking_active", true)
                .putLong("parking_expire_ms", inAnHour).commit();
        for (int i = 0; i < providers.size(); i++) {
            // Each provider is built through reflection and given a standard update for its own
            // widget id only.
            providers.get(i).getDeclaredConstructor().newInstance().onReceive(app,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[i]}));
            assertNotEquals(idle[i], text(ids[i], badges[i]));
        }
        prefs.edit().putString("widget_punch_status", "out").putBoolean("parking_active", false).commit();
        for (int i = 0; i < providers.size(); i++) {
            // After going out and unparking, each provider's own action alone must bring its badge
            // back to the idle text.
            broadcast(new Intent(actions[i]));
            assertEquals(idle[i], text(ids[i], badges[i]));
        }
    }

    @Test
    public void largeWidgetTogglePunchesInAndOutCancellingGoalAlarms() {
        // Starting from no stored status, the first toggle punches in and schedules goal-exit; the
        // second punches out and leaves neither goal alarm.
        broadcast(new Intent(LargeWidgetProvider.ACTION_LARGE_TOGGLE_PUNCH));
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertTrue(alarms().contains("goal-exit"));
        broadcast(new Intent(LargeWidgetProvider.ACTION_LARGE_TOGGLE_PUNCH));
        assertEquals("out", prefs.getString("widget_punch_status", ""));
        assertFalse(alarms().contains("goal-exit") || alarms().contains("goal-reminder"));
    }

    @Test
    public void dayRollsOverOnlyWhileOut() {
        // Status in with an old date key and a finish an hour ahead.
        prefs.edit().putString("widget_punch_status", "in").putString("widget_remaining_date", "2020-01-01")
                .putLong("widget_goal_ms", 8 * 3600000L).putLong("widget_target_finish_ms", System.currentTimeMillis() + 3600000L).commit();
        // While in, the stats count time worked and the old date key is left as it is.
        assertTrue(DualWidgetProvider.calculateStats(app).effectiveTodayTotal > 0);
        assertEquals("2020-01-01", prefs.getString("widget_remaining_date", ""));

        prefs.edit().putString("widget_punch_status", "out").putLong("widget_remaining_ms", 3600000L).commit();
        // Once out, the same call moves the date key to today and zeroes both the effective and
        // the stored today total, even with 1 hour of remaining time set.
        assertEquals(0, DualWidgetProvider.calculateStats(app).effectiveTodayTotal);
        assertEquals(RemainingWidgetProvider.getTodayKey(), prefs.getString("widget_remaining_date", ""));
        assertEquals(0, prefs.getLong("widget_today_total_ms", -1));

        prefs.edit().putString("widget_remaining_date", "2020-01-01").putFloat("setting_goal_hours", 6f)
                .putFloat("setting_friday_goal_hours", 6f).commit();
        // Called twice after setting the old key again, so the second call also sees the
        // rolled-over state; the total stays 0.
        DualWidgetProvider.calculateStats(app);
        assertEquals(0, DualWidgetProvider.calculateStats(app).effectiveTodayTotal);
    }

    @Test
    public void overtimeCountsPastTheFinishOrTheGoal() {
        // Finish 30 minutes (1,800,000 ms) in the past with an 8-hour goal while in.
        prefs.edit().putString("widget_punch_status", "in").putString("widget_remaining_date", RemainingWidgetProvider.getTodayKey())
                .putLong("widget_goal_ms", 8 * 3600000L).putLong("widget_target_finish_ms", System.currentTimeMillis() - 1800000L).commit();
        DualWidgetProvider.WidgetStats stats = DualWidgetProvider.calculateStats(app);
        assertTrue(stats.isOvertime && stats.remainingNow < 0 && stats.percent > 100);

        DualWidgetProvider.syncWidgetStats(app, "out", 7 * 3600000L, 8 * 3600000L, 0, 0);
        // Out with 7 of 8 hours worked is not overtime.
        assertFalse(DualWidgetProvider.calculateStats(app).isOvertime);
    }

    @Test
    public void repeatedPunchStatusChangesNothing() {
        long start = System.currentTimeMillis() - 3600000L;
        // A session began an hour ago; a second "in" a minute later must not move its start.
        DualWidgetProvider.onPunchStatusChanged(app, "in", start);
        DualWidgetProvider.onPunchStatusChanged(app, "in", start + 60000L);
        assertEquals(start, prefs.getLong("widget_session_start_ms", 0));
        DualWidgetProvider.onPunchStatusChanged(app, "out", start + 1800000L);
        // Out 30 minutes after the start stores 1,800,000 ms as today's total.
        assertEquals(1800000L, prefs.getLong("widget_today_total_ms", 0));
        DualWidgetProvider.onPunchStatusChanged(app, "out", start + 3600000L);
        // A repeated "out" keeps the first exit time rather than the later one.
        assertEquals(start + 1800000L, prefs.getLong("widget_last_exit_ms", 0));
    }

    @Test
    public void legacyPunchesMigrateOnceAndAcknowledgeDropsOnlyTheirIds() throws Exception {
        // Legacy widget and Wi-Fi pending keys, which read() turns into two entries.
        prefs.edit().putLong("widget_pending_punch_time", 1000L).putString("widget_pending_punch_type", "out")
                .putLong("wifi_autoin_pending_punch", 2000L).commit();
        JSONArray pending = new JSONArray(PendingPunchStore.read(app));
        assertEquals(2, pending.length());
        // Reading again gives the same two entries, and the legacy keys are gone.
        assertEquals(2, new JSONArray(PendingPunchStore.read(app)).length());
        assertFalse(prefs.contains("widget_pending_punch_time") || prefs.contains("wifi_autoin_pending_punch"));

        // Acknowledging the first entry's id together with an unknown id "other" removes only that
        // entry; the Wi-Fi entry is left.
        PendingPunchStore.acknowledge(app, new JSONArray().put(pending.getJSONObject(0).getString("id")).put("other").toString());
        assertEquals("wifi", new JSONArray(PendingPunchStore.read(app)).getJSONObject(0).getString("source"));
        assertTrue(PendingPunchStore.hasPending(app));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void largeWidgetDaysFallBackToTheGeneratedWeek() throws Exception {
        // parseDays is private and static, so it is reached through reflection; its arguments are
        // the context, the days JSON, today's worked time and today's goal.
        Method parseDays = LargeWidgetProvider.class.getDeclaredMethod("parseDays", Context.class, String.class, long.class, long.class);
        parseDays.setAccessible(true);
        // A malformed array falls back to a generated week of seven days, the last being today
        // with worked 5 and goal 9.
        List<AuroraChartDrawer.DayData> days = (List<AuroraChartDrawer.DayData>) parseDays.invoke(null, app, "[{\"isToday\":true}, 3]", 5L, 9L);
        assertEquals(7, days.size());
        assertTrue(days.get(6).isToday && days.get(6).workedMs == 5L && days.get(6).goalMs == 9L);
        // One valid entry is kept as one day; its workedMs 1 is replaced by today's 5, and a goal
        // of 0 becomes 28,800,000 ms, which is 8 hours.
        days = (List<AuroraChartDrawer.DayData>) parseDays.invoke(null, app, "[{\"dayLetter\":\"M\",\"workedMs\":1,\"isToday\":true}]", 5L, 0L);
        assertEquals(1, days.size());
        assertTrue(days.get(0).workedMs == 5L && days.get(0).goalMs == 28800000L);
    }
}
