/*
 * Registered as the HitchHaptics plugin, its one method reads the system haptic setting on the UI
 * thread and resolves with whether the WebView actually performed the effect.
 */
package com.fenronix.app;

import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Performs a haptic effect for reply acknowledgements when the user's system
 * haptics setting allows it.
 */
@CapacitorPlugin(name = "HitchHaptics")
public class HitchHapticsPlugin extends Plugin {
    @PluginMethod
    public void replyReady(PluginCall call) {
        // The WebView is used only on the UI thread, and the call resolves inside the runnable
        // once the attempt has been made.
        getActivity().runOnUiThread(() -> {
            WebView webView = getBridge().getWebView();
            // The default of 1 treats a missing setting as enabled; performHapticFeedback's own
            // boolean result is what goes back as performed.
            boolean systemHapticsEnabled = Settings.System.getInt(
                    getContext().getContentResolver(),
                    Settings.System.HAPTIC_FEEDBACK_ENABLED,
                    1
            ) != 0;
            boolean performed = systemHapticsEnabled
                    && webView != null && webView.performHapticFeedback(
                            HapticFeedbackConstants.CONTEXT_CLICK
                    );
            JSObject response = new JSObject();
            response.put("performed", performed);
            call.resolve(response);
        });
    }
}
