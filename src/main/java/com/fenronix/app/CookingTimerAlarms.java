/*
 * Schedules one-shot cooking-timer alarms through AlarmManager and posts a high-importance
 * notification when each one fires. Each timer is stored as a JSON record (runId, deadline, title,
 * body, delivered) in private SharedPreferences, under the SHA-256 hex of the caller's key.
 * schedule writes the record before arming; deliver checks it and marks it delivered before
 * notifying; cancel, cancelAll and restore read the same store to disarm or re-arm. The entry
 * points are static synchronized on the class, so their store reads and writes never interleave
 * within a process. The runId lets a newer run replace an older one under the same key, and it
 * turns a broadcast for a superseded run into a no-op.
 */
package com.fenronix.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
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

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

final class CookingTimerAlarms {
    static final String CHANNEL = "cooking-timers-v1";
    static final String ACTION = "com.fenronix.app.COOKING_TIMER";
    static final String PREFS = "fenronix-cooking-timers-v1";
    /**
     * Seven days in milliseconds (7*24*60*60*1000 = 604,800,000). It caps how far ahead a deadline
     * may be, and how far past its deadline a record may be before prune drops it.
     */
    static final long MAX_DURATION = 7L * 24 * 60 * 60 * 1000;

    private CookingTimerAlarms() {
    }

    static NotificationManager notifications(Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    static AlarmManager alarms(Context context) {
        return context.getSystemService(AlarmManager.class);
    }

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs before every permission check and status read, so getNotificationChannel(CHANNEL) finds
     * a channel; creating a channel whose ID already exists is allowed by NotificationManager.
     */
    static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "조리 타이머",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("설정한 조리 시간이 끝나면 소리와 진동으로 알려드려요.");
        channel.enableVibration(true);
        // Starts after a delay of 0 ms, then alternates vibrate and pause: 350 on, 180 off, 350
        // on, 180 off, 500 on.
        channel.setVibrationPattern(new long[]{0, 350, 180, 350, 180, 500});
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notifications(context).createNotificationChannel(channel);
    }

    /**
     * Returns false on Android 13+ while POST_NOTIFICATIONS is not granted. Otherwise both the
     * app-wide notification switch and this channel must be on, since a user-blocked channel
     * reports IMPORTANCE_NONE.
     */
    static boolean notificationsAllowed(Context context) {
        ensureChannel(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        return notifications(context).areNotificationsEnabled()
                && notifications(context).getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Before Android 12 no special access is needed for exact alarms, so this is true there; from
     * Android 12 on it asks AlarmManager.
     */
    static boolean exactAllowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms(context).canScheduleExactAlarms();
    }

    /**
     * Maps any key to a 64-character lowercase hex string (32 digest bytes, two digits each), used
     * as the prefs key, the notification tag and the alarm URI path. Masking with 0xff turns a
     * byte such as -1 into 255, which prints as "ff". SHA-256 is required on every Java platform,
     * so the catch only wraps the checked exception.
     */
    static String id(String key) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder();
            for (byte part : bytes) value.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * A missing id reads as "{}", and an unparsable value becomes an empty object, so callers get
     * optLong 0, optString "" and optBoolean false instead of an exception.
     */
    private static JSONObject record(Context context, String id) {
        try {
            return new JSONObject(store(context).getString(id, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * The id in the data URI makes each timer's intent distinct for PendingIntent matching, which
     * ignores extras; the extras carry id and runId to the receiver.
     */
    static Intent alarmIntent(Context context, String id, String runId) {
        return new Intent(context, CookingTimerReceiver.class)
                .setAction(ACTION)
                .setData(Uri.parse("fenronix-timer://alarm/" + id))
                .putExtra("id", id)
                .putExtra("runId", runId);
    }

    /**
     * Every alarm uses request code 0, so only the per-id data URI separates them.
     * FLAG_UPDATE_CURRENT swaps the runId extra of an existing match, so re-arming an id replaces
     * its earlier alarm rather than adding one.
     */
    private static PendingIntent alarmPendingIntent(Context context, String id, String runId) {
        return PendingIntent.getBroadcast(
                context,
                0,
                alarmIntent(context, id, runId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * The launch Intent is the same for every timer, so the request code id.hashCode() is what
     * keeps one PendingIntent per timer id.
     */
    private static PendingIntent openIntent(Context context, String id) {
        Intent launch = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(
                context,
                id.hashCode(),
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * setAlarmClock fires at the exact time and lists the deadline as an upcoming alarm;
     * openIntent is used when the user taps that entry. The value must already hold deadline and
     * runId.
     */
    private static void arm(Context context, String id, JSONObject value) {
        alarms(context).setAlarmClock(
                new AlarmManager.AlarmClockInfo(
                        value.optLong("deadline"),
                        openIntent(context, id)
                ),
                alarmPendingIntent(context, id, value.optString("runId"))
        );
    }

    /**
     * Returns true only when the record was stored and armed, or when the identical run was
     * already delivered. It returns false for an empty key or one over 2048 characters, an empty
     * runId or one over 200 characters, a deadline outside the allowed window, or missing
     * notification or exact-alarm access.
     */
    static synchronized boolean schedule(
            Context context,
            String key,
            String runId,
            long deadline,
            String title,
            String body
    ) {
        if (key == null || key.isEmpty() || key.length() > 2048) return false;
        if (runId == null || runId.isEmpty() || runId.length() > 200) return false;

        long now = System.currentTimeMillis();
        // Example: with now = 1,000,000, deadlines from 940,000 through 605,800,000 are accepted.
        // A deadline up to a minute in the past is still armed and fires almost at once.
        if (deadline < now - 60_000 || deadline > now + MAX_DURATION) return false;
        if (!notificationsAllowed(context) || !exactAllowed(context)) return false;

        String id = id(key);
        JSONObject existing = record(context, id);
        // Repeating a schedule call with the same runId and deadline after it already fired
        // returns true without re-arming, so the alarm does not ring twice.
        if (runId.equals(existing.optString("runId"))
                && deadline == existing.optLong("deadline")
                && existing.optBoolean("delivered")) {
            return true;
        }

        try {
            // A null or empty title gets the default and is cut to 120 characters. The body gets
            // its default only when null, so an empty body is kept, and it is cut to 500.
            // delivered starts false so deliver posts once.
            JSONObject value = new JSONObject()
                    .put("runId", runId)
                    .put("deadline", deadline)
                    .put(
                            "title",
                            title == null || title.isEmpty()
                                    ? "조리 타이머 완료"
                                    : title.substring(0, Math.min(title.length(), 120))
                    )
                    .put(
                            "body",
                            body == null
                                    ? "설정한 조리 시간이 끝났어요."
                                    : body.substring(0, Math.min(body.length(), 500))
                    )
                    .put("delivered", false);
            // The record is committed synchronously before arming, so a broadcast firing
            // immediately finds the matching runId; if the commit fails, nothing is armed.
            if (!store(context).edit().putString(id, value.toString()).commit()) return false;
            arm(context, id, value);
            // Dismisses any notification still showing from an earlier run of the same timer.
            notifications(context).cancel(id, 1);
            prune(context, now);
            return true;
        } catch (Exception ignored) {
            // If arming or notifying throws, for example a SecurityException after exact-alarm
            // access is revoked, the record just written is removed so restore will not re-arm it.
            store(context).edit().remove(id).commit();
            return false;
        }
    }

    /**
     * A null runId cancels whatever run is stored. A non-null runId cancels only a matching run,
     * so a late cancel for an older run cannot remove a newer one.
     */
    static synchronized void cancel(Context context, String key, String runId) {
        if (key == null || key.isEmpty()) return;
        String id = id(key);
        JSONObject value = record(context, id);
        if (runId != null && !runId.equals(value.optString("runId"))) return;

        // Matching uses the intent data, so a PendingIntent rebuilt from the stored runId finds
        // the armed alarm.
        alarms(context).cancel(alarmPendingIntent(context, id, value.optString("runId")));
        notifications(context).cancel(id, 1);
        store(context).edit().remove(id).commit();
    }

    static synchronized void cancelAll(Context context) {
        // Disarms and dismisses each stored id first, then clears the whole store in one commit.
        for (String id : store(context).getAll().keySet()) {
            JSONObject value = record(context, id);
            alarms(context).cancel(alarmPendingIntent(context, id, value.optString("runId")));
            notifications(context).cancel(id, 1);
        }
        store(context).edit().clear().commit();
    }

    /**
     * Posts only when runId equals the stored one, the record is not yet delivered, and the
     * deadline is no more than one second in the future, which tolerates an alarm firing slightly
     * early.
     */
    static synchronized void deliver(Context context, String id, String runId) {
        if (id == null || runId == null) return;
        JSONObject value = record(context, id);
        long deadline = value.optLong("deadline");
        if (!runId.equals(value.optString("runId"))
                || value.optBoolean("delivered")
                || deadline > System.currentTimeMillis() + 1000) return;
        if (!notificationsAllowed(context)) return;

        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_cooking_timer)
                .setContentTitle(value.optString("title"))
                .setContentText(value.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(value.optString("body")))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openIntent(context, id))
                .build();

        try {
            value.put("delivered", true);
            // delivered is committed before notify, so a failed commit shows nothing and leaves
            // the record deliverable; once it is committed, repeat broadcasts are ignored. The tag
            // id with the fixed notification id 1 is what schedule and cancel use to dismiss it.
            if (!store(context).edit().putString(id, value.toString()).commit()) return;
            notifications(context).notify(id, 1, notification);
        } catch (Exception ignored) {
        }
    }

    /**
     * Re-arms timers with future deadlines, delivers those missed by under a minute, and deletes
     * older undelivered ones; delivered records are left for prune. A SecurityException stops the
     * loop and skips pruning.
     */
    static synchronized void restore(Context context) {
        if (!notificationsAllowed(context) || !exactAllowed(context)) return;
        long now = System.currentTimeMillis();
        for (String id : store(context).getAll().keySet()) {
            JSONObject value = record(context, id);
            if (value.optBoolean("delivered")) continue;
            long deadline = value.optLong("deadline");
            try {
                if (deadline > now) {
                    arm(context, id, value);
                } else if (deadline > now - 60_000) {
                    // deliver also synchronizes on this class, and Java monitors are reentrant, so
                    // this nested call does not block.
                    deliver(context, id, value.optString("runId"));
                } else {
                    store(context).edit().remove(id).commit();
                }
            } catch (SecurityException ignored) {
                return;
            }
        }
        prune(context, now);
    }

    /**
     * Removes records whose deadline is more than MAX_DURATION in the past, including records with
     * no deadline (read as 0). Since deadlines are capped at now + MAX_DURATION, a record can last
     * about two weeks. apply writes asynchronously, unlike the commit calls elsewhere.
     */
    private static void prune(Context context, long now) {
        SharedPreferences.Editor editor = store(context).edit();
        for (String id : store(context).getAll().keySet()) {
            if (record(context, id).optLong("deadline") < now - MAX_DURATION) editor.remove(id);
        }
        editor.apply();
    }
}
