/*
 * Handles two custom broadcast actions: a fire-alert intent, whose title, body and tag extras are
 * passed to NotificationBridge.postAlertNotification, and a watchdog-check intent, which calls
 * NotificationBridge.runBackgroundWatchdog. Around that dispatch it holds a partial wake lock with
 * a five-second timeout and releases it in a finally block.
 */
package org.prinolio.timeledger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String ACTION_FIRE_ALERT = "org.prinolio.timeledger.ACTION_FIRE_ALERT";
    public static final String ACTION_WATCHDOG_CHECK = "org.prinolio.timeledger.ACTION_WATCHDOG_CHECK";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_BODY = "extra_body";
    public static final String EXTRA_TAG = "extra_tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimeLedger:AlarmWakeLock");
            try {
                // The timeout lets the system drop the lock after five seconds even if release is
                // never reached. A failure to acquire is swallowed so the dispatch still runs.
                wakeLock.acquire(5000); // Hold for 5 seconds
            } catch (Exception ignored) {}
        }

        // Any other action matches neither branch, so the lock is only taken and released.
        try {
            if (ACTION_FIRE_ALERT.equals(action)) {
                String title = intent.getStringExtra(EXTRA_TITLE);
                String body = intent.getStringExtra(EXTRA_BODY);
                String id = intent.getStringExtra(EXTRA_TAG);
                NotificationBridge.postAlertNotification(context, title, body, id);
            } else if (ACTION_WATCHDOG_CHECK.equals(action)) {
                NotificationBridge.runBackgroundWatchdog(context);
            }
        } finally {
            // isHeld guards against the timed lock having already expired before the work
            // finished.
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                } catch (Exception ignored) {}
            }
        }
    }
}
