/*
 * Robolectric tests of the HitchCookingTimers plugin, called through the bridge of a launched
 * Device as the web layer calls it. Device.launch grants the notification permission and allows
 * exact alarms, so tests deny or refuse these through the shadows to reach the other branches.
 * Results are read three ways: the reply's data object, the alarms held by the shadow
 * AlarmManager, and the plugin's SharedPreferences file, which the last test fills before launch
 * to check that loading restores timers.
 */
package com.fenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fenronix.host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HitchCookingTimersPluginTest {
    private static final long MINUTE = 60_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Test
    public void getStatusReportsThatTimersCanRing() throws Exception {
        device = Device.launch();
        // With everything granted at launch, every field reports that a timer can ring.
        assertEquals(
                "{\"available\":true,\"notifications\":\"granted\",\"exactAlarms\":true,"
                        + "\"sound\":true,\"vibration\":true}",
                status().toString()
        );
    }

    @Test
    public void getStatusReportsWhatIsNotAllowed() throws Exception {
        device = Device.launch();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        JSONObject status = status();
        // Denied before any dialog was answered, the permission reads "prompt"; it reads "denied"
        // only after the dialog is refused, as the next tests show.
        assertEquals("prompt", status.getString("notifications"));
        assertFalse(status.getBoolean("exactAlarms"));
        assertFalse(status.getBoolean("sound"));
        assertFalse(status.getBoolean("vibration"));
    }

    @Test
    public void requestAccessAsksForThePermissionAndResolvesOnceTheDialogCloses() throws Exception {
        device = Device.launch();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // No reply comes while the permission dialog is open, so call returns null and closeDialog
        // collects the reply afterwards.
        assertNull(call("requestAccess", new JSONObject()));
        // Granted before the dialog closes, so the re-check after the result sees the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", closeDialog(PackageManager.PERMISSION_GRANTED)
                .getString("notifications"));
    }

    @Test
    public void requestAccessOpensTheSettingsPageOfWhatIsStillMissing() throws Exception {
        device = Device.launch();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(call("requestAccess", new JSONObject()));
        assertEquals("denied", closeDialog(PackageManager.PERMISSION_DENIED)
                .getString("notifications"));
        // Once refused, a second requestAccess shows no dialog: it replies at once with "denied"
        // and opens this app's notification settings.
        assertEquals("denied", requestAccess().getString("notifications"));
        Intent opened = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals("com.fenronix.app", opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // With notifications allowed but exact alarms refused, the exact-alarm page for this
        // package is opened instead.
        assertFalse(requestAccess().getBoolean("exactAlarms"));
        opened = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, opened.getAction());
        assertEquals("package:com.fenronix.app", opened.getDataString());

        // Permission granted but notifications turned off leads to the settings page of the timer
        // channel.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        requestAccess();
        opened = shadowOf(device.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(CookingTimerAlarms.CHANNEL, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void scheduleArmsAnAlarmClockAtTheDeadline() throws Exception {
        device = Device.launch();
        long deadline = System.currentTimeMillis() + MINUTE;
        assertTrue(schedule("pasta", "1", deadline));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Both values equal the deadline, so the alarm is set as an alarm clock at exactly that
        // time.
        assertEquals(deadline, alarm.getAlarmClockInfo().getTriggerTime());
        assertEquals(deadline, alarm.triggerAtTime);
    }

    @Test
    public void scheduleRefusesATimerItCannotRing() throws Exception {
        device = Device.launch();
        long now = System.currentTimeMillis();
        // A null deadline drops the field from the options, since org.json's put removes a key
        // whose value is null.
        assertFalse(schedule("pasta", "1", null));
        assertFalse(schedule("", "1", now + MINUTE));
        // Past the limit by one minute, measured from now.
        assertFalse(schedule("pasta", "1", now + CookingTimerAlarms.MAX_DURATION + MINUTE));
        // Two minutes late is refused, while the loading test below still rings a timer half a
        // minute late.
        assertFalse(schedule("pasta", "1", now - 2 * MINUTE));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(schedule("pasta", "1", now + MINUTE));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(schedule("pasta", "1", now + MINUTE));
        // None of the refused calls may leave an alarm behind.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void schedulingAKeyAgainReplacesItsAlarm() throws Exception {
        device = Device.launch();
        long deadline = System.currentTimeMillis() + 2 * MINUTE;
        schedule("pasta", "1", deadline - MINUTE);
        schedule("pasta", "2", deadline);
        // The second call replaces the first alarm, leaving one alarm at the later deadline.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(deadline, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void cancelRemovesItsRunOrAnyRunWithoutARunIdAndLeavesANewerRunAlone() throws Exception {
        device = Device.launch();
        schedule("pasta", "2", System.currentTimeMillis() + MINUTE);
        schedule("rice", "1", System.currentTimeMillis() + MINUTE);
        // Run 1 is not the stored run 2, so nothing is cancelled and both alarms stay.
        call("cancel", new JSONObject().put("key", "pasta").put("runId", "1"));
        assertEquals(2, alarms().getScheduledAlarms().size());
        assertTrue(call("cancel", new JSONObject().put("key", "pasta").put("runId", "2"))
                .getBoolean("success"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        // With no runId, rice is cancelled whatever run it holds.
        call("cancel", new JSONObject().put("key", "rice"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Cancelling also removes the stored entry, so nothing is restored on the next launch.
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void cancelAllRemovesEveryTimer() throws Exception {
        device = Device.launch();
        schedule("pasta", "1", System.currentTimeMillis() + MINUTE);
        schedule("rice", "1", System.currentTimeMillis() + MINUTE);
        call("cancelAll", new JSONObject());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(store().getAll().isEmpty());
    }

    @Test
    public void loadingThePluginRestoresStoredTimers() throws Exception {
        long now = System.currentTimeMillis();
        // Entries use the plugin's key form and JSON layout; commit writes them synchronously,
        // before the plugin loads at launch.
        store().edit()
                .putString(CookingTimerAlarms.id("ahead"), timer(now + MINUTE, "Ahead"))
                .putString(CookingTimerAlarms.id("missed"), timer(now - MINUTE / 2, "Missed"))
                .putString(CookingTimerAlarms.id("old"), timer(now - 2 * MINUTE, "Old"))
                .commit();
        device = Device.launch();
        // Only "ahead" is re-armed, at its own deadline.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(now + MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
        // "Missed", 30 seconds late, rings at once without waiting.
        assertEquals("[{\"title\":\"Missed\",\"text\":\"Drain it\"}]", device.await(0).toString());
        // "Old", two minutes late, is dropped from the store without ringing.
        assertFalse(store().contains(CookingTimerAlarms.id("old")));
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return device.call("HitchCookingTimers", method, options);
    }

    private JSONObject status() throws Exception {
        return call("getStatus", new JSONObject()).getJSONObject("data");
    }

    private JSONObject requestAccess() throws Exception {
        return call("requestAccess", new JSONObject()).getJSONObject("data");
    }

    /**
     * Answers the last permission request as the user would and returns the reply held back until
     * then.
     */
    private JSONObject closeDialog(int result) throws Exception {
        ShadowActivity.PermissionsRequest dialog =
                shadowOf(device.activity()).getLastRequestedPermission();
        // The request must be for the notification permission.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, dialog.requestedPermissions[0]);
        device.activity().onRequestPermissionsResult(
                dialog.requestCode, dialog.requestedPermissions, new int[]{result});
        return new JSONObject(device.reply()).getJSONObject("data");
    }

    private boolean schedule(String key, String runId, Long deadline) throws Exception {
        JSONObject options = new JSONObject()
                .put("key", key)
                .put("runId", runId)
                .put("deadline", deadline)
                .put("title", "Pasta")
                .put("body", "Drain it");
        // Returns the reply's data.scheduled flag, which is false for every refused timer.
        return call("schedule", options).getJSONObject("data").getBoolean("scheduled");
    }

    /**
     * Builds a stored timer for run 1, not yet delivered, in the form the plugin reads at load.
     */
    private static String timer(long deadline, String title) throws Exception {
        return new JSONObject()
                .put("runId", "1")
                .put("deadline", deadline)
                .put("title", title)
                .put("body", "Drain it")
                .put("delivered", false)
                .toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * The same preferences file the plugin stores timers in, read directly.
     */
    private SharedPreferences store() {
        return app.getSharedPreferences(CookingTimerAlarms.PREFS, Context.MODE_PRIVATE);
    }
}
