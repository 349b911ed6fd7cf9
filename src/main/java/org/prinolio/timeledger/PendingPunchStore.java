/*
 * Keeps a persistent queue of punch events as a JSON array string in the shared TimeLedgerPrefs
 * file. Each event gets an id of native- plus a random UUID, and acknowledge matches on that id to
 * drop delivered events. Every public method goes through load, which first folds any legacy
 * single-punch keys into the queue. All public methods synchronize on the class, so
 * read-modify-write cycles do not interleave within the process. Writes use commit, so a failed
 * save surfaces as an IllegalStateException.
 */
package org.prinolio.timeledger;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingPunchStore {
    /**
     * The whole queue lives under this one key as serialized JSON.
     */
    private static final String KEY = "pending_punches_v2";
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("TimeLedgerPrefs", Context.MODE_PRIVATE);
    }
    private static JSONObject event(String type, long time, String source) throws Exception {
        return new JSONObject().put("id", "native-" + UUID.randomUUID()).put("type", type).put("time", time).put("source", source);
    }
    // Merges legacy single-punch keys into the queue and removes them
    private static JSONArray load(Context c) throws Exception {
        SharedPreferences p = prefs(c);
        JSONArray out = new JSONArray(p.getString(KEY, "[]"));
        // A legacy widget punch needs both a positive time and a type; a time without a type is
        // still removed below but is never queued.
        long widgetTime = p.getLong("widget_pending_punch_time", 0);
        String widgetType = p.getString("widget_pending_punch_type", null);
        long wifiTime = p.getLong("wifi_autoin_pending_punch", 0);
        if (widgetTime > 0 && widgetType != null) out.put(event(widgetType, widgetTime, "widget"));
        if (wifiTime > 0) out.put(event("in", wifiTime, "wifi"));
        // The migrated queue is written back before returning, so the legacy keys are used once
        // and later loads cannot add them again.
        if ((widgetTime > 0 || wifiTime > 0)) {
            boolean committed = p.edit().putString(KEY, out.toString())
                .remove("widget_pending_punch_time").remove("widget_pending_punch_type").remove("wifi_autoin_pending_punch").commit();
            if (!committed) throw new IllegalStateException("Could not migrate pending punches");
        }
        return out;
    }
    public static synchronized void append(Context c, String type, long time, String source) {
        try {
            JSONArray out = load(c);
            out.put(event(type, time, source));
            if (!prefs(c).edit().putString(KEY, out.toString()).commit()) throw new IllegalStateException("Could not save pending punch");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public static synchronized String read(Context c) {
        try { return load(c).toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public static synchronized boolean hasPending(Context c) {
        // Any failure to load counts as pending, so callers assume there is still work.
        try { return load(c).length() > 0; } catch (Exception e) { return true; }
    }
    public static synchronized void acknowledge(Context c, String ids) {
        try {
            // ids must be a JSON array string of event ids. Ids not in the queue are ignored, and
            // an empty array rewrites the queue unchanged.
            JSONArray acknowledged = new JSONArray(ids);
            JSONArray source = load(c); JSONArray out = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject event = source.getJSONObject(i); boolean remove = false;
                for (int j = 0; j < acknowledged.length(); j++) {
                    if (event.getString("id").equals(acknowledged.getString(j))) { remove = true; break; }
                }
                if (!remove) out.put(event);
            }
            if (!prefs(c).edit().putString(KEY, out.toString()).commit()) throw new IllegalStateException("Could not acknowledge punches");
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
