/*
 * The app's one screen: a WebView showing assets/index.html, with NotificationBridge and a small
 * "TimeLedger" interface exposed to its JavaScript. The live instance is kept so that widgets and
 * the Wi-Fi receiver can hand punches to the page, which keeps the ledger in localStorage and
 * pushes its figures back to the widgets through the methods below.
 */
package org.prinolio.timeledger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Static reference to the live activity, set in onCreate and cleared in onDestroy, so
     * getInstance returns null while no activity exists and callers must check for that before
     * handing punches to the page.
     */
    private static MainActivity sInstance;
    /**
     * Null until onCreate runs; runScript checks it so a script posted earlier is dropped instead
     * of throwing.
     */
    private WebView mWebView;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // DOM storage must be enabled for the page's localStorage to exist; without it the page
        // would have nowhere to keep its data.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.addJavascriptInterface(new NotificationBridge(this), "NotificationBridge");
        // Registering the activity itself exposes only its @JavascriptInterface methods to the
        // page, so the widget and lifecycle methods stay out of reach of the script.
        mWebView.addJavascriptInterface(this, "TimeLedger");
        setContentView(mWebView);
        // Assigned before the page loads, so native punches arriving while the page is still
        // loading are already sent to this WebView.
        sInstance = this;
        String page = "file:///android_asset/index.html";
        mWebView.loadUrl(isParkingIntent(getIntent()) ? page + "#parking" : page);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The page is already loaded when a new intent reaches a running activity, so the parking
        // view is opened by script instead of reloading with the fragment; setIntent keeps
        // getIntent current for later reads.
        setIntent(intent);
        if (isParkingIntent(intent)) runScript("showParking()");
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points at this activity, so a newer instance created before
        // this one is destroyed stays registered.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2001 is handled; the status sent to the page is read again from
        // NotificationBridge rather than taken from grantResults.
        if (requestCode == 2001) {
            deliverNotifPermResult(new NotificationBridge(this).getPermissionStatus());
        }
    }

    private static boolean isParkingIntent(Intent intent) {
        // Comparing from the literal side also covers an intent with no "action" extra, where
        // getStringExtra returns null.
        return intent != null && "open_parking".equals(intent.getStringExtra("action"));
    }

    // ── Calls from the widgets, the Wi-Fi receiver and the bridge into the page ──

    public void triggerWidgetPunch(String status, long ms) {
        // JSONObject.quote turns status into an escaped JavaScript string literal, so quotes in it
        // cannot break the call; status "in" and ms 1000 give onNativePunch("in",1000).
        runScript("onNativePunch(" + JSONObject.quote(status) + "," + ms + ")");
    }

    public void triggerAutoPunchIn(long ms) {
        runScript("onNativePunch(\"in\"," + ms + ")");
    }

    public void deliverNotifPermResult(String status) {
        runScript("onNotifPermResult(" + JSONObject.quote(status) + ")");
    }

    /**
     * Methods called from the page run off the UI thread, and widgets and receivers call in from
     * elsewhere, so every script is posted to the UI thread, where evaluateJavascript must run;
     * its result is discarded.
     */
    private void runScript(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null) mWebView.evaluateJavascript(script, null);
            }
        });
    }

    // ── Calls from the page ──

    @JavascriptInterface
    public boolean hasPendingPunches() {
        return PendingPunchStore.hasPending(this);
    }

    @JavascriptInterface
    public String readPendingPunches() {
        return PendingPunchStore.read(this);
    }

    @JavascriptInterface
    public void acknowledgePunches(String idsJson) {
        PendingPunchStore.acknowledge(this, idsJson);
    }

    @JavascriptInterface
    public void togglePunch() {
        DualWidgetProvider.togglePunchStatus(this);
    }

    @JavascriptInterface
    public void syncWidgetStats(String status, double todayTotalMs, double goalMs,
                                double sessionStartMs, double lastExitMs) {
        // JavaScript numbers arrive as doubles; each cast to long drops any fraction, so 1.9 ms
        // becomes 1.
        DualWidgetProvider.syncWidgetStats(this, status, (long) todayTotalMs, (long) goalMs,
                (long) sessionStartMs, (long) lastExitMs);
    }

    @JavascriptInterface
    public void syncWeekData(String weekTotalStr, int streakDays, String daysJson) {
        LargeWidgetProvider.syncWeekData(this, weekTotalStr, streakDays, daysJson);
    }

    @JavascriptInterface
    public String getSettings() {
        // Same preferences file and keys as saveSettings; before anything is saved the page gets
        // goals of 8 and 4 hours, Wi-Fi off and an empty SSID.
        SharedPreferences prefs = getSharedPreferences("TimeLedgerPrefs", MODE_PRIVATE);
        try {
            return new JSONObject()
                    .put("goalHours", prefs.getFloat("setting_goal_hours", 8.0f))
                    .put("fridayGoalHours", prefs.getFloat("setting_friday_goal_hours", 4.0f))
                    .put("wifiEnabled", prefs.getBoolean("wifi_autoin_enabled", false))
                    .put("wifiSsid", prefs.getString("wifi_autoin_ssid", ""))
                    .toString();
        } catch (Exception e) {
            // If building the JSON throws, the page gets an empty object and must use its own
            // defaults.
            return "{}";
        }
    }

    @JavascriptInterface
    public void saveSettings(double goalHours, double fridayGoalHours, boolean wifiEnabled, String wifiSsid) {
        // A null SSID is stored as "" so getSettings always returns a string; the doubles are
        // narrowed to float, and apply writes without blocking the calling thread.
        getSharedPreferences("TimeLedgerPrefs", MODE_PRIVATE).edit()
                .putFloat("setting_goal_hours", (float) goalHours)
                .putFloat("setting_friday_goal_hours", (float) fridayGoalHours)
                .putBoolean("wifi_autoin_enabled", wifiEnabled)
                .putString("wifi_autoin_ssid", wifiSsid == null ? "" : wifiSsid)
                .apply();
    }
}
