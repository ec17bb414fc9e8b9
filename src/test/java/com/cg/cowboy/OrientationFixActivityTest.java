/*
 * Checks that OrientationFixActivity asks for landscape during create and finishes exactly 200 ms
 * later. At 199 ms it is still running, and one more millisecond finishes it. Only create() is
 * run, so the delayed finish has to be scheduled from onCreate.
 */
package com.cg.cowboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OrientationFixActivityTest {

    @Test
    public void asksForLandscapeAndFinishesAfter200ms() {
        OrientationFixActivity activity = Robolectric.buildActivity(OrientationFixActivity.class).create().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // 199 ms falls just short of the delay; the next idle crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(activity.isFinishing());
    }
}
