package org.prinolio.timeledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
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
        int dual = widgets.createWidgets(DualWidgetProvider.class, R.layout.widget_dual, 1)[0];
        MainActivity activity = start();
        new DualWidgetProvider().onReceive(app, new Intent(DualWidgetProvider.ACTION_DUAL_TOGGLE_PUNCH));
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertEquals("• IN OFFICE", text(dual, R.id.widget_dual_status_badge));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() >= 2);
        assertTrue(web(activity).getLastEvaluatedJavascript().startsWith("onNativePunch(\"in\""));
        assertEquals(1, new JSONArray(PendingPunchStore.read(app)).length());

        new PunchWidgetProvider().onReceive(app, new Intent(PunchWidgetProvider.ACTION_TOGGLE_PUNCH));
        assertEquals("out", prefs.getString("widget_punch_status", ""));
        assertEquals("• OUT", text(dual, R.id.widget_dual_status_badge));
    }

    @Test
    public void pageSyncReachesTheWidgets() throws Exception {
        int large = widgets.createWidgets(LargeWidgetProvider.class, R.layout.widget_large, 1)[0];
        MainActivity activity = start();
        activity.syncWidgetStats("out", 9 * 3600000.0, 8 * 3600000.0, 0, 0);
        activity.syncWeekData("30h 00m", 3, "[]");
        assertEquals("• GOAL REACHED", text(large, R.id.widget_large_status_badge));
        assertEquals("30h 00m · 🔥 3-day streak", text(large, R.id.widget_large_week_stats));
    }

    @Test
    public void remainingDataKeepsTextAndStatusApart() {
        RemainingWidgetProvider.setRemainingData(app, "in", 3600000L, "1h 00m");
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertEquals("1h 00m", prefs.getString("widget_remaining_time_str", ""));
    }

    @Test
    public void wifiOnSavedSsidPunchesInOncePerDay() {
        start().saveSettings(8, 4, true, "Office");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        new WifiReceiver().onReceive(app, changed);
        assertEquals("in", prefs.getString("widget_punch_status", ""));
        assertTrue(prefs.getLong("widget_target_finish_ms", 0) > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        new WifiReceiver().onReceive(app, changed);
        assertTrue(PendingPunchStore.read(app).split("\"wifi\"").length == 2);
    }

    @Test
    public void fireAlertPostsOncePerDayForGoalTags() {
        Intent fire = new Intent(AlarmReceiver.ACTION_FIRE_ALERT)
                .putExtra(AlarmReceiver.EXTRA_TITLE, "t").putExtra(AlarmReceiver.EXTRA_TAG, "goal-exit");
        new AlarmReceiver().onReceive(app, fire);
        new AlarmReceiver().onReceive(app, fire);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
