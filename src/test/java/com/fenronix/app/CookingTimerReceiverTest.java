/*
 * Robolectric tests of what ringing a cooking timer posts. Each test schedules timers through the
 * plugin, then either lets Device.await fire the due alarms or sends the alarm broadcast itself,
 * and reads back only the notifications posted since the previous await.
 */
package com.fenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import com.fenronix.host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CookingTimerReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Test
    public void aDueTimerRingsWithItsTitleAndBody() throws Exception {
        device = Device.launch();
        // Half a second ahead: await(1) sleeps a full second first, so the alarm is already due
        // when await fires it.
        schedule("pasta", "1", System.currentTimeMillis() + 500);
        assertEquals(
                "[{\"title\":\"Pasta\",\"text\":\"Drain it\"}]",
                device.await(1).toString()
        );
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(CookingTimerAlarms.id("pasta"), 1);
        assertEquals(CookingTimerAlarms.CHANNEL, notification.getChannelId());
        assertEquals(
                MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName()
        );
    }

    @Test
    public void anAlarmRingsOnceAndOnlyForTheStoredRun() throws Exception {
        device = Device.launch();
        schedule("pasta", "1", System.currentTimeMillis() - 1000);
        assertEquals(1, device.await(0).size());
        // Broadcasting a run that already rang must post no second notification; the final empty
        // await covers this too.
        broadcast("pasta", "1");
        schedule("rice", "1", System.currentTimeMillis() - 1000);
        // Run 2 replaces run 1 for the same key, so the broadcast for run 1 is stale and must not
        // ring.
        schedule("rice", "2", System.currentTimeMillis() + 60_000);
        broadcast("rice", "1");
        assertTrue(device.await(0).isEmpty());
    }

    private void schedule(String key, String runId, long deadline) throws Exception {
        device.call("HitchCookingTimers", "schedule", new JSONObject()
                .put("key", key)
                .put("runId", runId)
                .put("deadline", deadline)
                .put("title", "Pasta")
                .put("body", "Drain it"));
    }

    private void broadcast(String key, String runId) {
        app.sendBroadcast(CookingTimerAlarms.alarmIntent(app, CookingTimerAlarms.id(key), runId));
        // Draining the main looper runs the receiver before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
