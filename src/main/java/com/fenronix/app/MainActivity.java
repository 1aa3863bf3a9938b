/*
 * Hosts the Capacitor bridge with both custom plugins, turns off WebView zoom and turns on its
 * haptic feedback, and re-applies LightSystemBars to the window on create, resume, focus gain and
 * configuration change.
 */
package com.fenronix.app;

import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge, so both are
        // available when it starts.
        registerPlugin(HitchHapticsPlugin.class);
        registerPlugin(HitchCookingTimersPlugin.class);
        super.onCreate(savedInstanceState);
        LightSystemBars.apply(getWindow());
        getBridge().getWebView().getSettings().setSupportZoom(false);
        // performHapticFeedback on a view with haptic feedback disabled does nothing, so this is
        // needed for HitchHapticsPlugin to work.
        getBridge().getWebView().setHapticFeedbackEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LightSystemBars.apply(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) LightSystemBars.apply(getWindow());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LightSystemBars.apply(getWindow());
    }
}
