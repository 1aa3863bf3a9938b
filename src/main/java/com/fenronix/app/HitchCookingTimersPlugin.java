/*
 * Exposes the cooking-timer alarms to the Capacitor web layer as the HitchCookingTimers plugin.
 * schedule, cancel and cancelAll delegate to CookingTimerAlarms, and loading the plugin restores
 * stored timers. requestAccess leads the user to whatever is still missing: the runtime
 * notification prompt, the app notification settings once the prompt is denied, the exact-alarm
 * settings page, or the timer channel's settings. Every access path resolves with the same status
 * object, rebuilt from current system state.
 */
package com.fenronix.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The "notifications" alias is the name getPermissionState and requestPermissionForAlias use for
 * POST_NOTIFICATIONS.
 */
@CapacitorPlugin(
        name = "HitchCookingTimers",
        permissions = @Permission(
                alias = "notifications",
                strings = Manifest.permission.POST_NOTIFICATIONS
        )
)
public class HitchCookingTimersPlugin extends Plugin {
    @Override
    public void load() {
        // Each time the plugin loads, stored timers are re-armed, delivered or dropped according
        // to their deadlines; nothing happens while notifications or exact alarms are disallowed.
        CookingTimerAlarms.restore(getContext());
    }

    /**
     * notifications is "granted" when posting is allowed, and "prompt" only on Android 13+ while
     * the runtime permission can still be requested. It is "denied" otherwise, including older
     * devices where the app or channel is blocked. sound and vibration read the channel but are
     * forced false while posting is not allowed.
     */
    private JSObject status() {
        CookingTimerAlarms.ensureChannel(getContext());
        boolean allowed = CookingTimerAlarms.notificationsAllowed(getContext());
        PermissionState permission = getPermissionState("notifications");
        String notifications = allowed
                ? "granted"
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && (permission == PermissionState.PROMPT
                                || permission == PermissionState.PROMPT_WITH_RATIONALE)
                        ? "prompt"
                        : "denied";
        NotificationChannel channel = CookingTimerAlarms
                .notifications(getContext())
                .getNotificationChannel(CookingTimerAlarms.CHANNEL);
        JSObject value = new JSObject();
        value.put("available", true);
        value.put("notifications", notifications);
        value.put("exactAlarms", CookingTimerAlarms.exactAllowed(getContext()));
        value.put("sound", allowed && channel.getSound() != null);
        value.put("vibration", allowed && channel.shouldVibrate());
        return value;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(status());
    }

    /**
     * On Android 13+ an ungranted permission goes through the system prompt. If it is already
     * granted, or on older versions, accessResult runs directly. The call always resolves with a
     * fresh status, not with the prompt's outcome.
     */
    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Once the permission is denied, open the app's notification settings
        // page instead of asking again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") == PermissionState.DENIED) {
            Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            try {
                getActivity().startActivity(settings);
            } catch (ActivityNotFoundException ignored) {
            }
            // Status is read as soon as startActivity returns, before the user can change
            // anything, so it shows the state from before the settings visit.
            call.resolve(status());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // "accessResult" names the @PermissionCallback method that Capacitor calls with this
            // same call once the user answers.
            requestPermissionForAlias("notifications", call, "accessResult");
            return;
        }
        accessResult(call);
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        // Open the settings page for whatever is still missing: exact alarms
        // when notifications already work, otherwise the timer channel.
        if (CookingTimerAlarms.notificationsAllowed(getContext())
                && !CookingTimerAlarms.exactAllowed(getContext())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The "package:" URI opens the exact-alarm page for this app.
            Intent settings = new Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getContext().getPackageName())
            );
            try {
                getActivity().startActivity(settings);
            } catch (ActivityNotFoundException ignored) {
            }
        } else if (!CookingTimerAlarms.notificationsAllowed(getContext())
                && getPermissionState("notifications") == PermissionState.GRANTED) {
            // POST_NOTIFICATIONS can be granted while this app's notification
            // switch or timer channel is off, so open the channel page.
            Intent settings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, CookingTimerAlarms.CHANNEL);
            try {
                getActivity().startActivity(settings);
            } catch (ActivityNotFoundException ignored) {
            }
        }
        // Resolves whether or not a settings page was opened; the status may not yet reflect
        // changes the user makes there.
        call.resolve(status());
    }

    /**
     * A missing deadline short-circuits to scheduled false without calling CookingTimerAlarms; the
     * checks on key, runId, title and body happen in CookingTimerAlarms.schedule.
     */
    @PluginMethod
    public void schedule(PluginCall call) {
        Long deadline = call.getLong("deadline");
        JSObject response = new JSObject();
        response.put(
                "scheduled",
                deadline != null
                        && CookingTimerAlarms.schedule(
                                getContext(),
                                call.getString("key"),
                                call.getString("runId"),
                                deadline,
                                call.getString("title"),
                                call.getString("body")
                        )
        );
        call.resolve(response);
    }

    /**
     * Resolves with no data even when nothing matched; a missing runId cancels whatever run is
     * stored under the key.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        CookingTimerAlarms.cancel(
                getContext(),
                call.getString("key"),
                call.getString("runId")
        );
        call.resolve();
    }

    @PluginMethod
    public void cancelAll(PluginCall call) {
        CookingTimerAlarms.cancelAll(getContext());
        call.resolve();
    }
}
