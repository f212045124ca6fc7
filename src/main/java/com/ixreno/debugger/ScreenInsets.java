/*
 * Turns off the window's own fitting of system windows, then sets a listener that pads the
 * activity's content view by the combined system bar, cutout and keyboard insets on each dispatch.
 */
package com.ixreno.debugger;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Keeps Activity content clear of system bars, display cutouts and the keyboard. */
final class ScreenInsets {
    private ScreenInsets() {
    }

    static void apply(AppCompatActivity activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View content = activity.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning CONSUMED stops child views from receiving the same insets and padding
            // themselves a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a dispatch right away so the padding is set even if insets were already
        // delivered before the listener existed.
        ViewCompat.requestApplyInsets(content);
    }
}
