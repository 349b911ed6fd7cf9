/*
 * Punches the user in once per day when the connected Wi-Fi SSID matches the one saved in
 * preferences. onReceive filters broadcasts down to Wi-Fi and connectivity changes and hands off
 * to checkAndAutoPunchIn. That method reads the enable flag, target SSID and date markers from the
 * TimeLedgerPrefs store, then appends an "in" punch to PendingPunchStore, updates the widgets,
 * posts a notification and, if MainActivity has a live instance, applies the punch there too. The
 * wifi_autoin_last_date and last_punch_date entries are the shared state that stops later
 * broadcasts on the same day from punching again.
 */
package org.prinolio.timeledger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no instance state, so a fresh receiver per broadcast loses nothing between calls.
 */
public class WifiReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID   = "wifi_autolog";
    private static final String CHANNEL_NAME = "Auto Check-in";
    /**
     * Serves as both the notification ID and the PendingIntent request code, so each new check-in
     * notification replaces the previous one.
     */
    private static final int    NOTIF_ID     = 9500;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields a null action, which matches neither constant, so it returns early.
        String action = intent != null ? intent.getAction() : null;
        if (!WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) &&
                !ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            return;
        }
        checkAndAutoPunchIn(context);
    }

    // ── Punches in once per day when connected to the configured Wi-Fi ───────
    public static void checkAndAutoPunchIn(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "TimeLedgerPrefs", Context.MODE_PRIVATE);

            // Defaults to false, so nothing happens until the feature is switched on.
            if (!prefs.getBoolean("wifi_autoin_enabled", false)) return;

            String targetSsid = prefs.getString("wifi_autoin_ssid", "").trim();
            // An SSID made only of spaces trims to empty and counts as not configured.
            if (targetSsid.isEmpty()) return;

            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return;

            String currentSsid = info.getSSID();
            if (currentSsid == null) return;

            // Strip surrounding quotes around the SSID
            currentSsid = currentSsid.trim();
            // For example, "\"Office\"" becomes "Office". The length check keeps a lone quote
            // character, which both starts and ends with a quote, from being cut to an invalid
            // range.
            if (currentSsid.startsWith("\"") && currentSsid.endsWith("\"") && currentSsid.length() >= 2) {
                currentSsid = currentSsid.substring(1, currentSsid.length() - 1);
            }

            // Placeholder values returned when the real SSID is not available
            if ("<unknown ssid>".equalsIgnoreCase(currentSsid) || "0x".equalsIgnoreCase(currentSsid)) return;

            // Case-insensitive match
            if (!currentSsid.equalsIgnoreCase(targetSsid)) return;

            // ── Guard 1 : already auto-punched in today ──────────────────────
            String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // Both dates are yyyy-MM-dd strings in the device's default time zone, compared as
            // plain text.
            String lastAutoDate = prefs.getString("wifi_autoin_last_date", "");
            if (todayDate.equals(lastAutoDate)) return;

            // ── Guard 2 : user is already punched IN ─────────────────────────
            String widgetStatus = prefs.getString("widget_punch_status", "out");
            // A manual punch-in already covers today, so both markers are set to today. Later
            // broadcasts then stop at Guard 1 without reaching this check.
            if ("in".equals(widgetStatus)) {
                prefs.edit().putString("wifi_autoin_last_date", todayDate)
                        .putString("last_punch_date", todayDate).apply();
                return;
            }

            // ── Guard 3 : already punched today ──────────────────────────────
            if (todayDate.equals(prefs.getString("last_punch_date", ""))) {
                // Records only the Wi-Fi marker so later broadcasts stop at Guard 1.
                // last_punch_date is already today.
                prefs.edit().putString("wifi_autoin_last_date", todayDate).apply();
                return;
            }

            // ── All clear: write punch-in to PendingPunchStore this exact ms ──────────
            long nowPunchIn = System.currentTimeMillis();
            // Holds the PendingPunchStore class lock across the append, the preference write and
            // the widget updates. Any other code synchronizing on that class cannot interleave
            // with them.
            synchronized (PendingPunchStore.class) {
                PendingPunchStore.append(context, "in", nowPunchIn, "wifi");
                prefs.edit()
                        .putString("wifi_autoin_last_date", todayDate)
                        .putString("last_punch_date", todayDate)
                        .apply();
                // Every consumer gets the same nowPunchIn, so the widgets, the notification and
                // MainActivity all show one identical punch time. The punch is applied before the
                // status is set, which would otherwise make it look like a repeat.
                RemainingWidgetProvider.onPunchStatusChanged(context, "in", nowPunchIn);
                // Update all widgets so they reflect the punch-in immediately.
                PunchWidgetProvider.setStatus(context, "in");
                DualWidgetProvider.setStatus(context, "in");
                DualWidgetProvider.onPunchStatusChanged(context, "in", nowPunchIn);
            }

            // ── Send local notification ───────────────────────────────────────
            sendNotification(context, currentSsid, nowPunchIn);

            // ── If MainActivity is running, apply punch-in to it now ──────────
            final MainActivity wifiActivityInstance = MainActivity.getInstance();
            // getInstance returns null when no activity is alive, in which case the stored punch
            // is the only record.
            if (wifiActivityInstance != null) {
                wifiActivityInstance.triggerAutoPunchIn(nowPunchIn);
            }

        } catch (Exception ignored) {}
    }

    // ── Local notification ────────────────────────────────────────────────────
    private static void sendNotification(Context context, String ssid, long timeMillis) {
        try {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Create the high-importance channel so the notification pops up as a heads-up alert
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Automatic office arrival check-in notifications");
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 200, 100, 200});
                nm.createNotificationChannel(ch);
            }

            // Tapping the notification opens MainActivity
            Intent openApp = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // copy.
            openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // From API 23 the PendingIntent is marked immutable. UPDATE_CURRENT replaces any
            // earlier one with the same request code.
            int piFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(context, NOTIF_ID, openApp, piFlag);

            // Uses a 12-hour format, so 9:05 in the morning reads "09:05 AM".
            String timeStr = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(timeMillis));
            String title   = "Checked In \u00b7 " + ssid;
            String body    = "Welcome to the office! Automatically clocked in at " + timeStr + ".";

            Notification.Builder nb;
            // From API 26 the channel carries importance and vibration. Older versions need
            // priority and a vibration pattern set on the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(context, CHANNEL_ID);
            } else {
                nb = new Notification.Builder(context);
                nb.setPriority(Notification.PRIORITY_HIGH);
                nb.setVibrate(new long[]{0, 200, 100, 200});
            }

            nb.setContentTitle(title)
              .setContentText(body)
              .setSmallIcon(R.mipmap.ic_launcher)
              .setContentIntent(pi)
              .setAutoCancel(true);

            // Reusing NOTIF_ID replaces any earlier check-in notification rather than adding
            // another.
            nm.notify(NOTIF_ID, nb.build());
        } catch (Exception ignored) {}
    }
}
