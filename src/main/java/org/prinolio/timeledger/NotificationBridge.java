/*
 * Connects JavaScript running in a WebView to Android notifications and AlarmManager. Instance
 * methods marked for JavaScript mostly forward to static helpers that need only a Context. Alerts
 * go through postAlertNotification, which reads the "TimeLedgerPrefs" SharedPreferences so each
 * tagged parking alert fires once per expiry and each goal alert once per local date.
 * syncParkingNative and scheduleNativeGoalAlarms reset those markers and schedule exact broadcasts
 * to AlarmReceiver keyed by tag. A separate watchdog broadcast is rescheduled 15 minutes ahead
 * while the user is punched in or parking is active, and cancelled otherwise.
 */
package org.prinolio.timeledger;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

/**
 * NotificationBridge — exposed to JavaScript inside the WebView.
 *
 * Methods include:
 *   showNotification(title, body, tag)       — fires immediately
 *   scheduleAlarm(tag, title, body, ms)      — schedule exact alarm at ms epoch
 *   cancelAlarm(tag)                         — cancel a scheduled alarm by tag
 *   getPermissionStatus()                    — 'granted' | 'denied' | 'default'
 *   requestPermission()                      — prompt native dialog
 *   isSupported()                            — true
 *
 * Methods that touch the Activity UI are dispatched to the UI thread, since
 * JavaScript calls arrive on the JavaBridge thread.
 */
public class NotificationBridge {

    // ── Channels ──────────────────────────────────────────────────────────────
    // v3: high-importance alert channel; older channels are deleted on creation.
    //     Sound falls back to TYPE_ALARM if TYPE_NOTIFICATION is missing.
    public static final String ALERT_CHANNEL_ID    = "timeledger_alerts_v3";
    public static final String ALERT_CHANNEL_NAME  = "TimeLedger High Priority Alerts";
    public static final String ONGOING_CHANNEL_ID   = "live_timer";
    public static final String ONGOING_CHANNEL_NAME = "Live Timer Status";
    
    /**
     * Used both as the ongoing notification's ID and as the request code of its tap PendingIntent,
     * which keeps that PendingIntent apart from the alert one built with request code 0.
     */
    private static final int ONGOING_NOTIF_ID = 9700;

    // Base for alert notification IDs; the tag's hash code is added to it.
    private static final int NOTIFICATION_ID_BASE = 9000;

    /**
     * Fixed request code shared by startBackgroundWatchdog and stopBackgroundWatchdog. With the
     * same receiver and action, both build the same PendingIntent, so a start replaces the pending
     * check and a stop cancels it.
     */
    private static final int WATCHDOG_REQUEST_CODE = 9999;

    /**
     * Serves as the Context passed to the static helpers and as the target of UI-thread, settings
     * and permission calls.
     */
    private final Activity mActivity;
    /**
     * May be null if the system service is unavailable; every method that reads it checks for null
     * first.
     */
    private final NotificationManager mNotifManager;

    public NotificationBridge(Activity activity) {
        mActivity = activity;
        mNotifManager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channels here means they exist before JavaScript can post, since on Android
        // 8.0+ a notification aimed at a missing channel is not shown.
        createChannels(activity, mNotifManager);
    }

    /**
     * Create both notification channels (idempotent — safe to call multiple times).
     * Static so postAlertNotification can make sure the channel exists before posting.
     */
    public static void createChannels(Context context, NotificationManager manager) {
        // Channels exist only from API 26. Below that this method does nothing, and the
        // per-notification settings in postAlertNotification take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Safely clean up old deprecated channels
            try {
                // Removes earlier channel IDs so only the current ones remain in system settings;
                // the catch keeps a failure here from stopping the creation below.
                manager.deleteNotificationChannel("goal_reminder");
                manager.deleteNotificationChannel("timeledger_alerts"); // v1
                manager.deleteNotificationChannel("timeledger_alerts_v2"); // v2
            } catch (Exception ignored) {}

            // High-importance alert channel: delivers sound + vibration + heads-up
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Notification sound may be absent; fall back to the alarm sound
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }
            // These attributes travel with the channel sound set below; the usage and content type
            // tell the audio system to treat it as an event notification sound rather than media.
            AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .build();

            // Once a channel with this ID exists, later createNotificationChannel calls cannot
            // change its importance, sound, vibration or lights; only name and description update.
            // Changing those settings here therefore takes effect only under a new channel ID.
            NotificationChannel alertCh = new NotificationChannel(
                    ALERT_CHANNEL_ID, ALERT_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            alertCh.setDescription(
                    "High priority sound and vibration alerts for parking timer and office goal/exit");
            alertCh.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: no delay, buzz 400,
            // pause 200, buzz 400. postAlertNotification uses the same pattern before API 26.
            alertCh.setVibrationPattern(new long[]{ 0, 400, 200, 400 });
            alertCh.setShowBadge(true);
            alertCh.enableLights(true);
            alertCh.setLightColor(0xFF72B38E);
            // On Android 8.0+ the channel owns sound & importance, so the sound is
            // attached to the channel itself.
            alertCh.setSound(soundUri, audioAttrs);
            manager.createNotificationChannel(alertCh);

            // Low-importance ongoing channel: NO sound, NO vibration, stays silent forever
            NotificationChannel ongoingCh = new NotificationChannel(
                    ONGOING_CHANNEL_ID, ONGOING_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            // IMPORTANCE_LOW with no sound or vibration keeps the live-timer notification from
            // interrupting each time updateOngoingNotification refreshes it.
            ongoingCh.setDescription("Constant notification showing your live elapsed and remaining office hours");
            ongoingCh.enableVibration(false);
            ongoingCh.setSound(null, null);
            ongoingCh.setShowBadge(false);
            manager.createNotificationChannel(ongoingCh);
        }
    }

    // ── Permission ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    public String getPermissionStatus() {
        // From Android 13 the runtime permission decides. Not granted maps to "default" whether or
        // not the user was ever asked. Granted but switched off in system settings maps to
        // "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int res = mActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            if (res == PackageManager.PERMISSION_GRANTED) {
                if (mNotifManager != null && !mNotifManager.areNotificationsEnabled()) {
                    return "denied";
                }
                return "granted";
            }
            return "default";
        } else {
            // Before Android 13 there is no runtime permission, so only the app-level
            // notifications switch counts; a null manager reads as "denied".
            if (mNotifManager != null && mNotifManager.areNotificationsEnabled()) {
                return "granted";
            }
            return "denied";
        }
    }

    /**
     * requestPermissions() is dispatched to the UI thread via runOnUiThread.
     */
    @JavascriptInterface
    public void requestPermission() {
        // The user's answer arrives later through the Activity's permission result callback, not
        // as a return value of this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.requestPermissions(
                            new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                            2001);
                }
            });
        } else {
            // Pre-13: no runtime prompt needed — deliver result immediately
            String perm = getPermissionStatus();
            // Without a runtime prompt the current status is pushed straight back; if the Activity
            // is not a MainActivity, no result is delivered at all.
            if (mActivity instanceof MainActivity) {
                ((MainActivity) mActivity).deliverNotifPermResult(perm);
            }
        }
    }

    /**
     * openSettings() — opens the app's notification settings page directly.
     * Targets ACTION_APP_NOTIFICATION_SETTINGS (API 26+) which goes straight
     * to this app's notification panel, with a fallback to the app info page.
     */
    @JavascriptInterface
    public void openSettings() {
        // The whole body runs on the UI thread. Any failure starting the first screen falls
        // through to the app details page, and a second failure is dropped silently.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // API 26+: go straight to this app's notification settings
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,
                                mActivity.getPackageName());
                    } else {
                        // Pre-26: open generic app info page
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package",
                                mActivity.getPackageName(), null));
                    }
                    // FLAG_ACTIVITY_NEW_TASK opens the settings screen in its own task rather than
                    // on top of this Activity's stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } catch (Exception ignored) {
                    // Final fallback: open app details via Intent
                    try {
                        Intent fallback = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        fallback.setData(Uri.fromParts("package",
                                mActivity.getPackageName(), null));
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(fallback);
                    } catch (Exception ignored2) {}
                }
            }
        });
    }

    /**
     * Always returns true; JavaScript can use it to detect that this bridge is present.
     */
    @JavascriptInterface
    public boolean isSupported() { return true; }

    /**
     * Static helper for immediate alert delivery; tagged alerts are posted at most once
     * per parking expiry or per day.
     */
    public static void postAlertNotification(Context context, String title, String text, String tag) {
        // Returns without posting on a null context or a missing notification service.
        if (context == null) return;

        NotificationManager mgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;

        SharedPreferences sp = context.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
        // now is read once, so the date key and every expiry comparison below use the same
        // instant.
        long now = System.currentTimeMillis();
        
        // Known tags are checked and marked before posting. A null tag, or any tag other than
        // these four, skips straight to posting every time.
        if (tag != null) {
            if ("parking-reminder".equals(tag)) {
                long targetExp = sp.getLong("parking_expire_ms", 0L);
                long lastNotifiedExp = sp.getLong("parking_notified_5m_expire_ms", 0L);
                // Skipped when no expiry is stored, this expiry was already reminded, or it has
                // passed. Example: with expiry T stored, the first call before T writes T as the
                // reminded expiry, and a second call sees the match and returns.
                if (targetExp <= 0L || lastNotifiedExp == targetExp || now >= targetExp) {
                    return;
                }
                // The marker records which expiry was reminded. syncParkingNative removes it when
                // the expiry changes, which allows one reminder for the new expiry.
                sp.edit()
                  .putLong("parking_notified_5m_expire_ms", targetExp)
                  .putBoolean("watchdog_parking_5m_notified", true)
                  .apply();
            } else if ("parking-expired".equals(tag)) {
                long targetExp = sp.getLong("parking_expire_ms", 0L);
                long lastNotifiedExp = sp.getLong("parking_notified_expired_ms", 0L);
                // Unlike the reminder, there is no time check: the expired alert posts once per
                // stored expiry whenever it is called.
                if (targetExp <= 0L || lastNotifiedExp == targetExp) {
                    return;
                }
                sp.edit()
                  .putLong("parking_notified_expired_ms", targetExp)
                  .putBoolean("watchdog_parking_expired_notified", true)
                  .apply();
            } else if ("goal-reminder".equals(tag)) {
                // The key uses the date in the device's default time zone, so this marker allows
                // at most one lead alert per local calendar day and starts fresh after midnight.
                String ymdKey = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(now));
                if (sp.getBoolean("watchdog_lead_notified_" + ymdKey, false)) {
                    return;
                }
                sp.edit().putBoolean("watchdog_lead_notified_" + ymdKey, true).apply();
            } else if ("goal-exit".equals(tag)) {
                // Same per-day rule as goal-reminder, under its own key.
                String ymdKey = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(now));
                if (sp.getBoolean("watchdog_exit_notified_" + ymdKey, false)) {
                    return;
                }
                sp.edit().putBoolean("watchdog_exit_notified_" + ymdKey, true).apply();
            }
        }

        try {
            // Recreates channels first, so alerts posted from a background context work even if no
            // NotificationBridge was constructed.
            createChannels(context, mgr);
            
            Intent openIntent = new Intent(context, MainActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new copy.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both parking tags start with "parking", so both add the open_parking action for the
            // tap.
            if (tag != null && tag.startsWith("parking")) {
                openIntent.putExtra("action", "open_parking");
            }
            // All alerts use request code 0, so with FLAG_UPDATE_CURRENT each new post rewrites
            // the extras of that one shared PendingIntent. FLAG_IMMUTABLE is added from API 23.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, openIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);

            // Each tag maps to its own ID, so reposting a tag replaces its notification while
            // different tags stack side by side. A null tag uses 9000, and an int sum that wraps
            // still gives a stable ID.
            int notifId = NOTIFICATION_ID_BASE + (tag != null ? tag.hashCode() : 0);
            // Only the pre-26 builder uses this sound; on 26+ the alert channel's own sound
            // applies.
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (soundUri == null) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            }

            android.app.Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new android.app.Notification.Builder(context, ALERT_CHANNEL_ID);
            } else {
                // Without channels, priority, sound and vibration must be set on each notification
                // to get a heads-up alert.
                @SuppressWarnings("deprecation")
                android.app.Notification.Builder legacyBuilder = new android.app.Notification.Builder(context);
                builder = legacyBuilder;
                builder.setPriority(android.app.Notification.PRIORITY_MAX);
                builder.setSound(soundUri);
                builder.setVibrate(new long[]{ 0, 400, 200, 400 });
            }

            // BigTextStyle lets a long body expand past one line, and auto-cancel removes the
            // alert once it is tapped.
            builder.setContentTitle(title)
                   .setContentText(text)
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setContentIntent(contentIntent)
                   .setAutoCancel(true)
                   .setDefaults(android.app.Notification.DEFAULT_ALL)
                   .setStyle(new android.app.Notification.BigTextStyle().bigText(text));

            // Category and visibility need API 21; public visibility shows the full content on the
            // lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(android.app.Notification.CATEGORY_ALARM);
                builder.setVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            }

            // Any failure while building or posting is printed and swallowed, so callers never see
            // an exception.
            mgr.notify(notifId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ── showNotification ────────────────────────────────────────────────────────
    @JavascriptInterface
    public void showNotification(String title, String body, String tag) {
        // Uses the Activity as context, so alerts from JavaScript follow the same once-per-expiry
        // and once-per-day rules as background ones.
        postAlertNotification(mActivity, title, body, tag);
    }

    // ── scheduleAlarm ─────────────────────────────────────────────────────────

    /**
     * Static helper for scheduling an exact alert alarm identified by its tag.
     */
    public static void scheduleAlarmStatic(Context context, String tag, String title, String body, long triggerAtMs) {
        // A null tag returns early because the tag's hash is the alarm's identity.
        if (context == null || tag == null) return;

        android.app.AlarmManager am = (android.app.AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The extras carry the text to AlarmReceiver. PendingIntent matching compares action,
        // component and request code but not extras, so cancelAlarmStatic can leave them out.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("org.prinolio.timeledger.ACTION_FIRE_ALERT");
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_body",  body);
        intent.putExtra("extra_tag",   tag);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Scheduling a tag again finds the same PendingIntent, which FLAG_UPDATE_CURRENT updates,
        // and AlarmManager replaces that tag's earlier alarm. Two tags with equal absolute hash
        // values would share one alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Math.abs(tag.hashCode()),
                intent,
                piFlags);

        try {
            // Exact and allowed during Doze from API 23, exact from 19, and plain set before that,
            // where set was already exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent);
            } else {
                am.set(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAtMs,
                        pendingIntent);
            }
        } catch (SecurityException se) {
            // Setting an exact alarm can throw SecurityException when the app lacks the
            // exact-alarm permission; the alarm is then set inexactly instead.
            am.set(
                    android.app.AlarmManager.RTC_WAKEUP,
                    triggerAtMs,
                    pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Every scheduled alert also refreshes the watchdog, moving its next check to 15 minutes
        // from now.
        startBackgroundWatchdog(context);
    }

    /**
     * Static helper to cancel alarms.
     */
    public static void cancelAlarmStatic(Context context, String tag) {
        if (context == null || tag == null) return;

        android.app.AlarmManager am = (android.app.AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Built with the same receiver, action and request code as in scheduleAlarmStatic, so it
        // matches the stored PendingIntent without needing the extras.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("org.prinolio.timeledger.ACTION_FIRE_ALERT");

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                Math.abs(tag.hashCode()),
                intent,
                piFlags);

        try {
            // With FLAG_UPDATE_CURRENT the lookup above creates a PendingIntent if none exists, so
            // cancelling also works when nothing was scheduled.
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * Start or refresh the background watchdog: the next check runs in 15 minutes.
     */
    public static void startBackgroundWatchdog(Context context) {
        if (context == null) return;

        android.app.AlarmManager am = (android.app.AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The watchdog uses its own action and a fixed request code, which keeps it apart from the
        // tag-hashed alert alarms.
        Intent watchdogIntent = new Intent(context, AlarmReceiver.class);
        watchdogIntent.setAction("org.prinolio.timeledger.ACTION_WATCHDOG_CHECK");

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                WATCHDOG_REQUEST_CODE,
                watchdogIntent,
                piFlags);

        // 15 × 60 × 1000 = 900000 ms ahead; the long suffix keeps the multiplication in long
        // arithmetic.
        long triggerAt = System.currentTimeMillis() + 15 * 60 * 1000L;

        try {
            // setAndAllowWhileIdle is inexact, so the check may run later than 15 minutes, but it
            // can still fire during Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setAndAllowWhileIdle(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent);
            } else {
                am.set(
                        android.app.AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        pendingIntent);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stop the background watchdog (when punched out and parking is closed).
     */
    public static void stopBackgroundWatchdog(Context context) {
        if (context == null) return;

        android.app.AlarmManager am = (android.app.AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent watchdogIntent = new Intent(context, AlarmReceiver.class);
        watchdogIntent.setAction("org.prinolio.timeledger.ACTION_WATCHDOG_CHECK");

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        // Matches the PendingIntent from startBackgroundWatchdog, so this cancels the pending
        // check.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                WATCHDOG_REQUEST_CODE,
                watchdogIntent,
                piFlags);

        try {
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        } catch (Exception ignored) {}
    }

    /**
     * The watchdog routine executed in the background.
     */
    public static void runBackgroundWatchdog(Context context) {
        if (context == null) return;

        // Reads state saved elsewhere in the app; when the keys are absent, punch status defaults
        // to "out" and parking to inactive.
        SharedPreferences sp = context.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
        String status = sp.getString("widget_punch_status", "out");
        boolean isParkingActive = sp.getBoolean("parking_active", false);
        long now = System.currentTimeMillis();
        
        // 1. Check Punch-in Goal & Exit Monitoring
        if ("in".equals(status)) {
            long targetFinish = sp.getLong("widget_target_finish_ms", 0L);
            if (targetFinish > 0L) {
                // Example: a target of 17:00 gives a lead time of 16:45. A run at 16:50 falls in
                // the lead window, and a run at 17:05 falls in the exit window.
                long leadTime = targetFinish - (15 * 60 * 1000L);
                
                String ymd = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(now));
                String cachedYmd = sp.getString("widget_remaining_date", "");
                
                // The target is used only when the cached date equals today, so a finish time left
                // from an earlier day triggers nothing.
                if (ymd.equals(cachedYmd)) {
                    if (now >= leadTime && now < targetFinish) {
                        if (!sp.getBoolean("watchdog_lead_notified_" + ymd, false)) {
                            
                            float goalHours = RemainingWidgetProvider.getTodayGoalHours(context, now);
                            // Whole hours print without a decimal: 8.0 becomes "8", while 7.5
                            // stays "7.5".
                            String goalStr = goalHours == (int)goalHours ? String.valueOf((int)goalHours) : String.valueOf(goalHours);
                            String bodyText = "About 15 minutes left until today's " + goalStr + "h goal.";
                            postAlertNotification(context, "Almost at your goal", bodyText, "goal-reminder");
                        }
                    }
                    
                    // This check is independent of the lead check: if the first run after 16:45
                    // comes past the target, only this exit branch runs.
                    if (now >= targetFinish) {
                        if (!sp.getBoolean("watchdog_exit_notified_" + ymd, false)) {
                            
                            float goalHours = RemainingWidgetProvider.getTodayGoalHours(context, now);
                            String goalStr = goalHours == (int)goalHours ? String.valueOf((int)goalHours) : String.valueOf(goalHours);
                            String bodyText = "You have reached today's " + goalStr + "h goal. Time to exit!";
                            postAlertNotification(context, "Goal Reached! Time to Exit", bodyText, "goal-exit");
                        }
                    }
                }
            }
        }
        
        // 2. Check Parking Timer Alarms
        if (isParkingActive) {
            long expireMs = sp.getLong("parking_expire_ms", 0L);
            // parking_hours defaults to 8 and is used only in the message text.
            int parkHours = sp.getInt("parking_hours", 8);
            if (expireMs > 0L) {
                long lastNotified5m = sp.getLong("parking_notified_5m_expire_ms", 0L);
                long lastNotifiedExp = sp.getLong("parking_notified_expired_ms", 0L);
                
                // The window spans five minutes before expiry. Because the watchdog period is
                // about 15 minutes, a given run may not land inside it. This check reads the same
                // per-expiry marker that postAlertNotification writes.
                if (now >= expireMs - 5 * 60 * 1000L && now < expireMs && lastNotified5m != expireMs) {
                    String bodyText = "About 5 minutes left on your parking timer (" + parkHours + "h).";
                    postAlertNotification(context, "Parking Expiring Soon", bodyText, "parking-reminder");
                }
                
                // Fires on any run at or after expiry until this expiry has been marked as
                // notified.
                if (now >= expireMs && lastNotifiedExp != expireMs) {
                    String bodyText = "Your " + parkHours + "h parking time has ended.";
                    postAlertNotification(context, "Parking Expired", bodyText, "parking-expired");
                }
            }
        }
        
        // Clean up and maintain watchdog scheduling
        if (!"in".equals(status) && !isParkingActive) {
            // The watchdog keeps itself alive: each run schedules the next one, unless the user is
            // punched out and no parking is active, in which case the pending check is cancelled.
            stopBackgroundWatchdog(context);
        } else {
            startBackgroundWatchdog(context);
        }
    }

    /**
     * Static helper to natively schedule both 15-minute pre-exit and exact exit goal alarms.
     */
    public static void scheduleNativeGoalAlarms(Context context, long todayStart, long finishTimeMs) {
        // A non-positive finish time schedules nothing and leaves the watchdog untouched.
        if (context == null || finishTimeMs <= 0L) return;
        long now = System.currentTimeMillis();
        long leadTime = finishTimeMs - (15 * 60 * 1000L);

        float goalHours = RemainingWidgetProvider.getTodayGoalHours(context, todayStart);
        String goalStr = goalHours == (int)goalHours ? String.valueOf((int)goalHours) : String.valueOf(goalHours);

        // The date key comes from todayStart, not from now. Both day markers for that date are
        // reset to false so the alerts for the new finish time can fire again.
        String ymd = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date(todayStart));
        SharedPreferences sp = context.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
        sp.edit()
          .putBoolean("watchdog_lead_notified_" + ymd, false)
          .putBoolean("watchdog_exit_notified_" + ymd, false)
          .apply();

        // Only future times get alarms. Example: finish 17:00, so lead 16:45. Called at 16:50,
        // only the exit alarm is scheduled; called at 17:10, neither is.
        if (leadTime > now) {
            scheduleAlarmStatic(context, "goal-reminder", "Almost at your goal",
                    "About 15 minutes left until today's " + goalStr + "h goal.", leadTime);
        }
        if (finishTimeMs > now) {
            scheduleAlarmStatic(context, "goal-exit", "Goal Reached! Time to Exit",
                    "You have reached today's " + goalStr + "h goal. Time to exit!", finishTimeMs);
        }
        // The watchdog is started even when both times have passed, so its exit check can still
        // run.
        startBackgroundWatchdog(context);
    }

    /**
     * Universal native parking state synchronization + alarm scheduling + all widget updating.
     */
    public static void syncParkingNative(Context context, boolean active, int hours, long expireMs) {
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
        // The previous expiry is read before writing, so a changed expiry can be detected.
        long oldExp = sp.getLong("parking_expire_ms", 0L);
        
        SharedPreferences.Editor editor = sp.edit()
                .putBoolean("parking_active", active)
                .putInt("parking_hours", hours)
                .putLong("parking_expire_ms", expireMs);
        
        // A new expiry clears the per-expiry markers so both parking alerts can fire for it.
        // Re-syncing the same expiry keeps them, so a repeated sync does not repeat alerts.
        if (expireMs != oldExp) {
            editor.remove("parking_notified_5m_expire_ms")
                  .remove("parking_notified_expired_ms")
                  .putBoolean("watchdog_parking_5m_notified", false)
                  .putBoolean("watchdog_parking_expired_notified", false);
        }
        editor.apply();

        if (active && expireMs > 0L) {
            long now = System.currentTimeMillis();
            long reminderAt = expireMs - (5 * 60 * 1000L);
            
            // apply() updates the in-memory preferences at once, so these reads already see the
            // removals above and return 0 after an expiry change.
            long lastNotified5m = sp.getLong("parking_notified_5m_expire_ms", 0L);
            long lastNotifiedExp = sp.getLong("parking_notified_expired_ms", 0L);
            
            // Example: an expiry 20 minutes ahead puts the reminder 15 minutes ahead, and both
            // alarms are scheduled. An expiry 3 minutes ahead puts the reminder 2 minutes in the
            // past, so the reminder is cancelled and only the expiry alarm is set.
            if (reminderAt > now && lastNotified5m != expireMs) {
                scheduleAlarmStatic(context, "parking-reminder", "Parking Expiring Soon",
                        "About 5 minutes left on your parking timer (" + hours + "h).", reminderAt);
            } else {
                cancelAlarmStatic(context, "parking-reminder");
            }
            
            if (expireMs > now && lastNotifiedExp != expireMs) {
                scheduleAlarmStatic(context, "parking-expired", "Parking Expired",
                        "Your " + hours + "h parking time has ended.", expireMs);
            } else {
                cancelAlarmStatic(context, "parking-expired");
            }
            
            // The watchdog is started only while the expiry is still ahead; after that, an already
            // running watchdog continues on its own schedule.
            if (now < expireMs) {
                startBackgroundWatchdog(context);
            }
        } else {
            // Inactive parking, or an unset expiry, cancels both parking alarms.
            cancelAlarmStatic(context, "parking-reminder");
            cancelAlarmStatic(context, "parking-expired");
        }

        // All four widget types refresh so they show the new parking state.
        RemainingWidgetProvider.updateAllWidgets(context);
        DualWidgetProvider.updateAllWidgets(context);
        LargeWidgetProvider.updateAllWidgets(context);
        ParkingWidgetProvider.updateAllWidgets(context);
    }

    /**
     * syncParkingState — updates native storage and schedules AlarmManager reminders for parking timer.
     */
    @JavascriptInterface
    public void syncParkingState(boolean active, int hours, double expireMs) {
        // JavaScript numbers arrive as double; the cast to long drops any fractional milliseconds.
        syncParkingNative(mActivity, active, hours, (long) expireMs);
    }

    @JavascriptInterface
    public void scheduleAlarm(String tag, String title, String body, double triggerAtMs) {
        // The same double-to-long conversion applies; a null tag is ignored by the helper.
        scheduleAlarmStatic(mActivity, tag, title, body, (long) triggerAtMs);
    }

    // ── cancelAlarm ───────────────────────────────────────────────────────────

    @JavascriptInterface
    public void cancelAlarm(String tag) {
        cancelAlarmStatic(mActivity, tag);
    }

    // ── Ongoing Notification ──────────────────────────────────────────────────

    @JavascriptInterface
    public void updateOngoingNotification(String title, String text, String subText) {
        // Does nothing if the service is missing, and any failure while building or posting is
        // swallowed.
        if (mNotifManager == null) return;
        try {
            Intent openIntent = new Intent(mActivity, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code ONGOING_NOTIF_ID keeps this PendingIntent separate from the one the
            // alerts share under request code 0.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    mActivity, ONGOING_NOTIF_ID, openIntent, piFlags);

            android.app.Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new android.app.Notification.Builder(mActivity, ONGOING_CHANNEL_ID);
            } else {
                @SuppressWarnings("deprecation")
                android.app.Notification.Builder legacyBuilder = new android.app.Notification.Builder(mActivity);
                builder = legacyBuilder;
                // Before API 26, low priority stands in for the low-importance channel.
                builder.setPriority(android.app.Notification.PRIORITY_LOW);
            }

            // setOngoing stops the user from swiping it away. setOnlyAlertOnce keeps each refresh
            // under the same ID from alerting again, so JavaScript can call this repeatedly to
            // update the text in place.
            builder.setContentTitle(title)
                   .setContentText(text)
                   .setSmallIcon(R.mipmap.ic_launcher)
                   .setContentIntent(contentIntent)
                   .setOngoing(true)
                   .setOnlyAlertOnce(true);

            // Sub-text is set only when it is non-empty, so null or an empty string leaves it out.
            if (subText != null && !subText.isEmpty()) {
                builder.setSubText(subText);
            }

            mNotifManager.notify(ONGOING_NOTIF_ID, builder.build());
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public void clearOngoingNotification() {
        if (mNotifManager == null) return;
        try {
            // Removes the live-timer notification by its fixed ID.
            mNotifManager.cancel(ONGOING_NOTIF_ID);
        } catch (Exception ignored) {}
    }
}
