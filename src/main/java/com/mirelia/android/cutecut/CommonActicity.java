package com.mirelia.android.cutecut;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class CommonActicity extends AppCompatActivity {

    /**
     * if return false, whenever user rotate device orientation, full screen preview will be turned
     * on/off automatically
     *
     * else return true, rotating the device should NOT affect full screen preview
     *
     * @return false by default, child can override to return true if required
     */
    protected boolean fullscreenPreviewOn() {
        return false;
    }

    /**
     * @return screen size
     */
    public Util.Size getScreenSizeInPixels() {
        DisplayMetrics metrics = new DisplayMetrics();
        // The values follow the current orientation, so width and height swap when the device is
        // rotated.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Util.Size(width, height);
    }

    /**
     * whenever user rotate orientation, turn full screen on if device is in landscape mode
     * and turn full screen preview off if its in portrait mode.
     * @param newConfig new device configuration (rotated)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // When a subclass returns true, rotation leaves the current fullscreen state unchanged.
        if (fullscreenPreviewOn()) {
            return;
        }

        // Other orientation values leave the window flags as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleFullscreen(false);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Covers an activity that is created or recreated while already in landscape.
        // onConfigurationChanged only runs for configuration changes the activity handles itself.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullscreen(true);
        }
    }

    /**
     * toggle full screen either on or off
     * @param toggle true if FULL SCREEN required
     */
    protected void toggleFullscreen(boolean toggle) {
        if (toggle) {
            // FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS are always set together and cleared
            // together, so the two branches mirror each other.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
