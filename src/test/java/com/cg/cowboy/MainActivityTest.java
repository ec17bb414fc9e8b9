/*
 * Checks MainActivity on Robolectric: its start-up side effects, and the interstitial engine's
 * show-and-reload cycle through the mock dialog. It also builds a rewarded LayerEngine directly
 * over the video asset with a recording listener. Time advances only through idle: 2 s covers the
 * mock loads, and 1 s after a dialog closes covers the reload.
 */
package com.cg.cowboy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.doodlemobile.helper.DoodleAdsListener;
import com.doodlemobile.helper.Recording;
import com.doodlemobile.helper.layer.LayerConfig;
import com.doodlemobile.helper.layer.LayerEngine;
import com.doodlemobile.helper.layer.MockLayerAdFactory;
import com.doodlemobile.helper.mab.AdFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
        // This passes only when the emulated SDK is 33 or above, since onCreate asks for the
        // permission only there.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        idle(2000);
        assertTrue(activity.interstitialEngine.isAdReady());
        assertTrue(activity.videoEngine.isAdReady());
    }

    @Test
    public void interstitialShowsMockDialogAndReloadsAfterClose() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);

        // The first show dispatches the ad of the highest filled slot.
        assertTrue(activity.interstitialEngine.show());
        // A second show before the first ad closes returns false.
        assertFalse(activity.interstitialEngine.show());
        // Lets the dialog that the mock ad posts appear before it is read.
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Slot 2 holds the highest unit: i2_low, filled at the ladder step below its probe (2.0).
        assertEquals("adUnitId: i2_low\nfilledFloor: 1.0", message);
        // isAdReady stays false while the shown ad is open.
        assertFalse(activity.interstitialEngine.isAdReady());

        // The positive button closes the ad; within one second the engine is ready again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertTrue(activity.interstitialEngine.isAdReady());
    }

    @Test
    public void rewardedVideoReportsReadyShowAndBothEndings() throws Exception {
        List<String> calls = new ArrayList<>();
        // A bare Activity hosts the engine, so MainActivity's own two engines are not created in
        // this test.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String json;
        try (InputStream in = host.getAssets().open("layer_video.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Recording answers getActivity and getContext with host and writes every call into calls.
        LayerEngine engine = new LayerEngine(AdFormat.Rewarded, LayerConfig.fromJson(json),
                new MockLayerAdFactory(true, host), Recording.of(DoodleAdsListener.class, calls, host), null);
        engine.load();
        idle(2000);
        // The mock ads report their network as Admob.
        assertTrue(calls.contains("onVideoAdsReady[Admob]"));

        // Index 0 presses positive and expects closed; index 1 presses negative and expects
        // skipped.
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        String[] endings = {"onVideoAdsClosed[Admob]", "onVideoAdsSkipped[Admob]"};
        for (int i = 0; i < buttons.length; i++) {
            calls.clear();
            assertTrue(engine.show());
            idle(0);
            assertEquals(List.of("onVideoAdsShowed[Admob]", "onVideoShowStart[Admob]"), calls);
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            idle(0);
            // calls.get(2) is the first call after the showed and show-start pair.
            assertEquals(endings[i], calls.get(2));
            // Gives the slot time to reload, so the next pass's show finds an ad.
            idle(1000);
        }
    }
}
