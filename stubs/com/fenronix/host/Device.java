package com.fenronix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.fenronix.app.MainActivity;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the Android device: MainActivity runs inside the host (Robolectric), on a device
 * with a WebView installed where the app may post notifications and set exact alarms. Messages
 * of the web layer go to the WebView's androidBridge interface, as the web layer sends them.
 *
 * <p>Run as a test with -Dscript=FILE, it reads FILE a line at a time: a JSON line is posted and
 * its reply printed; "wait N" lets N seconds pass and prints each notification then posted.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    public ActivityController<MainActivity> controller;
    private Application app;
    private int calls;
    private String callbackId;
    private ShadowActivity.PermissionsRequest dialog;
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());

    public static Device launch() {
        Device device = new Device();
        device.app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(device.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        return device;
    }

    public MainActivity activity() {
        return controller.get();
    }

    public WebView webView() {
        return activity().getBridge().getWebView();
    }

    /** Posts a message as the web layer does and returns the bridge's reply, or null. */
    public String post(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        if (!json.has("callbackId")) json.put("callbackId", String.valueOf(++calls));
        callbackId = json.getString("callbackId");
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
                .postMessage(json.toString());
        return reply();
    }

    /** Posts a call of a plugin method and returns the bridge's reply, or null. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        String reply = post(new JSONObject()
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options)
                .toString());
        return reply == null ? null : new JSONObject(reply);
    }

    /**
     * Waits up to five seconds for the reply to the last message posted. None comes while a
     * permission dialog that it opened is showing: the caller closes it, then waits again.
     */
    public String reply() throws InterruptedException {
        String mark = "\"callbackId\":\"" + callbackId + "\"";
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // The bridge answers with window.Capacitor.fromNative(REPLY).
            if (script != null && script.contains(mark)) {
                return script.substring(script.indexOf('(') + 1, script.length() - 1);
            }
            ShadowActivity.PermissionsRequest request =
                    shadowOf(activity()).getLastRequestedPermission();
            if (request != dialog) {
                dialog = request;
                return null;
            }
            Thread.sleep(5);
        }
        return null;
    }

    /**
     * Lets the seconds pass, fires each alarm then due and returns the notifications posted since
     * the last call. The app reads the real clock, so the seconds pass for real too.
     */
    public List<String> await(long seconds) throws Exception {
        Thread.sleep(seconds * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.triggerAtTime <= System.currentTimeMillis()) alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> posted = new ArrayList<>();
        for (Notification notification
                : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (!shown.add(notification)) continue;
            posted.add(new JSONObject()
                    .put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
                    .toString());
        }
        return posted;
    }

    @Test
    public void run() throws Exception {
        Device device = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank()) continue;
            if (line.startsWith("wait ")) {
                device.await(Long.parseLong(line.substring(5).trim())).forEach(System.out::println);
            } else {
                System.out.println(device.post(line));
            }
        }
    }
}
