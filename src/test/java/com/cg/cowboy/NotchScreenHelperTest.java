/*
 * Checks the notch setup MainActivity performs. enableNotch puts the window in SHORT_EDGES cutout
 * mode with the layout-stable and layout-fullscreen UI flags, and init records the display's real
 * size. disableNotch switches the cutout mode to NEVER and leaves those two flags set.
 */
package com.cg.cowboy;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotchScreenHelperTest {

    @Test
    public void notchModesLayoutFlagsAndRealScreenSize() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Masking with these two flags makes the check ignore any other UI-visibility bits.
        int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(layoutFlags, activity.getWindow().getDecorView().getSystemUiVisibility() & layoutFlags);
        Point real = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(real);
        assertEquals(real, new Point(activity.notchScreenHelper.screenWidth, activity.notchScreenHelper.screenHeight));

        // Only the cutout mode changes; the masked flags are checked again below.
        activity.notchScreenHelper.disableNotch();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(layoutFlags, activity.getWindow().getDecorView().getSystemUiVisibility() & layoutFlags);
    }
}
