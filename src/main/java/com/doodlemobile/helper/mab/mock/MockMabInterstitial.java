/*
 * Simulates an interstitial ad for the bidder without any network. load() schedules a result on
 * the main-thread Handler, picked from the ad unit id. show() turns a successful load into either
 * a posted display failure or a modal dialog whose button reports the ad hidden. The isLoaded flag
 * is shared by the delayed runnable, show() and destroy(), so show() only works after a load has
 * succeeded. Every bidder callback runs on the main looper, after the method that scheduled it has
 * returned.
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

public class MockMabInterstitial implements MabAdBase {
    private static final String TAG = "MAB";
    private static final long LOAD_DELAY_MS = 300L;  // 加载延迟时间（毫秒）

    private final Activity activity;
    private final MabBidder bidder;
    private final String adUnitId;
    private final Handler handler;
    private final Random random;
    private Runnable loadRunnable;
    private boolean isLoaded = false;

    public MockMabInterstitial(String adUnitId, MabBidder bidder, Activity activity) {
        this.handler = new Handler(Looper.getMainLooper());
        this.random = new Random();
        this.adUnitId = adUnitId;
        this.bidder = bidder;
        this.activity = activity;
    }

    @Override
    public void load() {
        isLoaded = false;  // 重置加载状态
        // The id is matched without regard to case: "Unit_FAIL_1" becomes "unit_fail_1" and fails.
        // A null id becomes "" and always loads. "fail" is checked first, so an id containing both
        // words fails.
        final String loadId = adUnitId != null ? adUnitId.toLowerCase() : "";
        Log.d(TAG, "MockMabInterstitial load id=" + adUnitId);
        // Each call replaces this field, so destroy() can only remove the runnable from the most
        // recent load().
        loadRunnable = () -> {
            if (loadId.contains("fail")) {
                Log.d(TAG, "MockMabInterstitial load failed id=" + adUnitId);
                bidder.onAdLoadFailed(204);
            } else if (loadId.contains("timeout")) {
                Log.d(TAG, "MockMabInterstitial load timeout id=" + adUnitId);
                // do nothing
            } else {
                isLoaded = true;
                Log.d(TAG, "MockMabInterstitial loaded id=" + adUnitId);
                // The reported price is the ad unit spec's floor eCPM, read when the runnable runs
                // rather than when load() was called.
                bidder.onAdLoaded(AdsType.MAX, bidder.getAdUnitSpec().getFloorEcpm());
            }
        };
        // The result arrives on the main thread at least 300 ms later, whatever thread called
        // load().
        handler.postDelayed(loadRunnable, LOAD_DELAY_MS);
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean show() {
        // Returns false with no callback when no successful load is pending or there is no
        // Activity to host the dialog.
        if (!isLoaded || activity == null) {
            return false;
        }

        isLoaded = false;  // 展示后重置状态

        // 随机模拟展示失败（50%概率）
        if (random.nextBoolean()) {
            Log.d(TAG, "MockMabInterstitial display FAILED (50% random) id=" + adUnitId);
            handler.post(() -> bidder.onAdFailedToDisplay(AdsType.MAX, 204));
            // Returns true even on the simulated failure, so the caller learns of it only from the
            // posted onAdFailedToDisplay.
            return true;
        }

        // 展示成功，弹出占位对话框
        handler.post(() -> {
            // onAdDisplayed and then onAdShowed fire before the dialog is built.
            bidder.onAdDisplayed(AdsType.MAX);
            bidder.onAdShowed(AdsType.MAX);

            String adInfo = "Platform: MOCK\nAdUnit: " + adUnitId;
            // The dialog cannot be cancelled, so the back key does not close it and onAdHidden
            // fires only from the button.
            new AlertDialog.Builder(activity)
                    .setTitle("Mock Interstitial")
                    .setMessage(adInfo)
                    .setCancelable(false)
                    .setPositiveButton("关闭广告", (dialog, which) -> {
                        Log.d(TAG, "MockMabInterstitial closed id=" + adUnitId);
                        bidder.onAdHidden(AdsType.MAX, false);
                    })
                    .show();
        });

        return true;
    }

    @Override
    public void destroy() {
        if (loadRunnable != null) {
            // This only cancels a load that has not run yet; a dialog already posted by show() is
            // unaffected.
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
