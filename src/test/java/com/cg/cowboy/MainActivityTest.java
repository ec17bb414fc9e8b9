package com.cg.cowboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startFixesOrientationAndLoadsBothEngines() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(OrientationFixActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        idle(2000);
        assertTrue(activity.interstitialEngine.isAdReady());
        assertTrue(activity.videoEngine.isAdReady());
    }

    @Test
    public void interstitialShowsMockDialogAndReloadsAfterClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);

        assertTrue(activity.interstitialEngine.show());
        assertFalse(activity.interstitialEngine.show());
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Slot 2 holds the highest unit: i2_low, filled at the ladder step below its probe (2.0).
        assertEquals("adUnitId: i2_low\nfilledFloor: 1.0", message);
        assertFalse(activity.interstitialEngine.isAdReady());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(activity.interstitialEngine.isAdReady());
    }
}
