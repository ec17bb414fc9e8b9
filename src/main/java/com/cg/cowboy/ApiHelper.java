/*
 * Wraps two API-level-specific Android calls so callers can reach them behind their own SDK
 * checks: creating a notification channel and setting a window's display cutout mode.
 */
package com.cg.cowboy;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

public final class ApiHelper {
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Only changes the passed LayoutParams; the caller must hand them back through
     * Window.setAttributes for the mode to apply.
     */
    @TargetApi(28)
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams attrs,int value) {
        attrs.layoutInDisplayCutoutMode  = value;
    }

}
