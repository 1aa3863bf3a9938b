package com.fenronix.app;

import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

final class LightSystemBars {
    private LightSystemBars() {
    }

    /**
     * Paints the status and navigation bars with the light systemBarBackground and gives both dark
     * icons. Capacitor's SystemBars plugin sets the bar style again on configuration change, so
     * this is applied each time it is called.
     */
    static void apply(Window window) {
        int color = ContextCompat.getColor(window.getContext(), R.color.systemBarBackground);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
    }
}
