/*
 * Robolectric tests of the HitchHaptics plugin's replyReady method, which ticks the WebView when
 * system haptic feedback is enabled and reports through data.performed whether it did.
 */
package com.fenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.HapticFeedbackConstants;

import com.fenronix.host.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HitchHapticsPluginTest {
    @Test
    public void replyReadyTicksWhenSystemHapticsAreOn() throws Exception {
        Device device = Device.launch();
        assertTrue(replyReady(device));
        // The tick is performed as a context click on the app's WebView.
        assertEquals(
                HapticFeedbackConstants.CONTEXT_CLICK,
                shadowOf(device.webView()).lastHapticFeedbackPerformed()
        );
    }

    @Test
    public void replyReadyReportsFalseWhenSystemHapticsAreOff() throws Exception {
        Device device = Device.launch();
        // Turning off the system haptic feedback setting makes replyReady skip the tick.
        Settings.System.putInt(
                RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED,
                0
        );
        assertFalse(replyReady(device));
        // The shadow reports -1 when no haptic feedback was ever performed.
        assertEquals(-1, shadowOf(device.webView()).lastHapticFeedbackPerformed());
    }

    private static boolean replyReady(Device device) throws Exception {
        return device.call("HitchHaptics", "replyReady", new JSONObject())
                .getJSONObject("data")
                .getBoolean("performed");
    }
}
