/*
 * Mocks a rewarded video with the same load and show flow as the mock interstitial, driven by the
 * ad unit id and a coin flip on show. It differs in its closing dialog, which has two buttons that
 * pass different flags to onAdHidden. The isLoaded flag links the delayed load, show() and
 * destroy(), and every bidder callback runs on the main looper.
 */
package com.doodlemobile.helper.mab.mock;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.AdsType;
import com.doodlemobile.helper.mab.MabAdBase;
import com.doodlemobile.helper.mab.MabBidder;

import java.util.Random;

public class MockMabVideo implements MabAdBase {
    private static final String TAG = "MAB";
    private static final long LOAD_DELAY_MS = 300L;

    private final Activity activity;
    private final MabBidder bidder;
    private final String adUnitId;
    private final Handler handler;
    private final Random random;
    private Runnable loadRunnable;
    private boolean isLoaded = false;

    public MockMabVideo(String adUnitId, MabBidder bidder, Activity activity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.random = new Random();
        this.adUnitId = adUnitId;
        this.bidder = bidder;
        this.activity = activity;
    }

    @Override
    public void load() {
        isLoaded = false;
        // Matching is case-insensitive, so "VIDEO_Timeout" becomes "video_timeout". A null id
        // becomes "" and takes the success branch.
        final String loadId = adUnitId != null ? adUnitId.toLowerCase() : "";
        Log.d(TAG, "MockMabVideo load id=" + adUnitId);
        // The field keeps only the latest runnable; destroy() cannot cancel an earlier one still
        // queued.
        loadRunnable = () -> {
            if (loadId.contains("fail")) {
                Log.d(TAG, "MockMabVideo load failed id=" + adUnitId);
                bidder.onAdLoadFailed(204);
            } else if (loadId.contains("timeout")) {
                Log.d(TAG, "MockMabVideo load timeout id=" + adUnitId);
            } else {
                isLoaded = true;
                Log.d(TAG, "MockMabVideo loaded id=" + adUnitId);
                bidder.onAdLoaded(AdsType.MAX, bidder.getAdUnitSpec().getFloorEcpm());
            }
        };
        // Delivered on the main thread no sooner than 300 ms later.
        handler.postDelayed(loadRunnable, LOAD_DELAY_MS);
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean show() {
        // Without a completed load or an Activity, returns false and posts nothing.
        if (!isLoaded || activity == null) {
            return false;
        }

        // Cleared before the coin flip, so each successful load allows only one show attempt,
        // whichever way it goes.
        isLoaded = false;

        if (random.nextBoolean()) {
            Log.d(TAG, "MockMabVideo display FAILED (50% random) id=" + adUnitId);
            handler.post(() -> bidder.onAdFailedToDisplay(AdsType.MAX, 204));
            // Reports true although display fails; the failure reaches the bidder only through the
            // posted callback.
            return true;
        }

        handler.post(() -> {
            // onAdDisplayed and then onAdShowed fire before the dialog appears.
            bidder.onAdDisplayed(AdsType.MAX);
            bidder.onAdShowed(AdsType.MAX);

            String adInfo = "Platform: MOCK\nAdUnit: " + adUnitId;
            new AlertDialog.Builder(activity)
                    .setTitle("Mock Rewarded Video")
                    .setMessage(adInfo)
                    .setCancelable(false)
                    .setPositiveButton("关闭广告 (Rewarded)", (dialog, which) -> {
                        Log.d(TAG, "MockMabVideo closed (rewarded) id=" + adUnitId);
                        // The positive button passes false as onAdHidden's second argument.
                        bidder.onAdHidden(AdsType.MAX, false);
                    })
                    .setNegativeButton("跳过 (Skip)", (dialog, which) -> {
                        Log.d(TAG, "MockMabVideo closed (skipped) id=" + adUnitId);
                        // The negative button passes true, the only difference from the positive
                        // path.
                        bidder.onAdHidden(AdsType.MAX, true);
                    })
                    .show();
        });

        return true;
    }

    @Override
    public void destroy() {
        // Removes only a load that has not yet run, and clears the flag so a later show() returns
        // false.
        if (loadRunnable != null) {
            handler.removeCallbacks(loadRunnable);
            loadRunnable = null;
        }
        isLoaded = false;
    }

    @Override
    public AdsType getAdsType() {
        return AdsType.MAX;
    }
}
