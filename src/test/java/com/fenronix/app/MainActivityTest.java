/*
 * Robolectric tests of MainActivity's setup. One checks that launch registers both plugins on the
 * bridge and sets up the WebView with zoom off and haptic feedback on. The other checks that the
 * status and navigation bars are light after launch and are made light again after something
 * restyles them and the configuration changes.
 */
package com.fenronix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.fenronix.host.Device;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchCreatesTheBridgeWithBothPlugins() {
        Device device = Device.launch();
        Bridge bridge = device.activity().getBridge();
        assertNotNull(bridge.getPlugin("HitchHaptics"));
        assertNotNull(bridge.getPlugin("HitchCookingTimers"));
        assertFalse(device.webView().getSettings().supportZoom());
        assertTrue(device.webView().isHapticFeedbackEnabled());
    }

    @Test
    public void systemBarsAreLightAfterLaunchAndAgainAfterAConfigurationChange() {
        Device device = Device.launch();
        MainActivity activity = device.activity();
        Window window = activity.getWindow();
        assertLight(window);

        // Something else restyles the bars, as Capacitor's SystemBars plugin does.
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(window, window.getDecorView());
        // Dark icons and black bars stand in for any restyling, so the later check shows
        // MainActivity painted them again.
        bars.setAppearanceLightStatusBars(false);
        bars.setAppearanceLightNavigationBars(false);
        window.setStatusBarColor(Color.BLACK);
        window.setNavigationBarColor(Color.BLACK);
        // A copy of the current configuration switched to night mode, so that configurationChange
        // delivers a real change.
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        device.controller.configurationChange(night);

        // The same activity means it handled the change itself without being recreated, so the
        // window checked below is still its own.
        assertSame(activity, device.activity());
        assertLight(window);
    }

    private static void assertLight(Window window) {
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(window, window.getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars());
        assertTrue(bars.isAppearanceLightNavigationBars());
        // The app targets SDK 34, where the platform still paints the bar colours.
        int color = ContextCompat.getColor(window.getContext(), R.color.systemBarBackground);
        assertEquals(color, window.getStatusBarColor());
        assertEquals(color, window.getNavigationBarColor());
    }
}
