/*
 * Wraps one Ad Manager rewarded ad unit as a layer video source. load() builds a request with the
 * layer and upstream extras, loads a RewardedAd on the main thread and keeps it in rewardedAd,
 * which isLoaded(), show() and onPaidEvent() read. One FullScreenContentCallback, made in the
 * constructor, is attached at each show() and passes display, failure and dismissal to the
 * LayerSlot; clicks and rewards go to the optional DoodleAdsListener. isSkipped links the reward
 * callback in show() to the dismissal report, and the ad is cleared on dismissal or destroy().
 */
package com.doodlemobile.helper;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.layer.LayerAdBase;
import com.doodlemobile.helper.layer.LayerSlot;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

/**
 * The class is its own paid-event listener, so every loaded ad reports revenue through onPaidEvent
 * below.
 */
public class LayerVideoAdmob implements LayerAdBase, OnPaidEventListener {
    private static final String TAG = "DDLAYER";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final LayerSlot slot;
    private final Activity activity;
    /**
     * May be null; each use is guarded, so clicks and rewards then go unreported and requests
     * carry only the layer adapter bundle.
     */
    private final DoodleAdsListener listener;
    private RewardedAd rewardedAd;
    /**
     * Built once and reused, because show() attaches it to whichever ad it is about to present.
     */
    private FullScreenContentCallback fullScreenContentCallback;
    // Starts true and is reset on each show, so a dismissal without a reward
    // is reported as skipped.
    private boolean isSkipped = true;

    public LayerVideoAdmob(String adUnitId, LayerSlot slot, Activity activity, DoodleAdsListener listener) {
        this.adUnitId = adUnitId;
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
        fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                if (listener != null) {
                    listener.onVideoAdsClicked(AdsType.Admob);
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.

                rewardedAd = null;

                // Reports true unless the reward callback in show() ran for this presentation
                // before dismissal.
                slot.onAdHidden(AdsType.Admob, isSkipped);
            }

            // The ad reference is not cleared on a failed display, so isLoaded() stays true.
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.

                slot.onAdFailedToDisplay(AdsType.Admob, adError.getCode());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.

                slot.onAdDisplayed(AdsType.Admob);
            }
        };
    }

    // Passes the layer ad unit id to the layer adapter and adds the upstream custom event extras,
    // unless the upstream adapter is the layer adapter itself.
    private AdManagerAdRequest buildRequest() {
        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        Bundle adapterBundle = new Bundle();
        adapterBundle.putString("layerAdUnitId", adUnitId);
        // Extras are keyed by adapter class, so this bundle reaches the layer adapter when the SDK
        // runs it in the waterfall.
        builder.addNetworkExtrasBundle(DDLayerCustomEvent.class, adapterBundle);

        Bundle upstreamBundle = listener != null
                ? listener.getCustomEventExtrasBundle(AdFormatType.Video) : null;
        Class upstreamAdapter = listener != null
                ? listener.getCustomEventAdapterClass(AdFormatType.Video) : null;
        // If the upstream class is the layer adapter, its bundle would share the key of
        // adapterBundle and is skipped.
        if (upstreamBundle != null && upstreamAdapter != null
                && !DDLayerCustomEvent.class.equals(upstreamAdapter)) {
            builder.addNetworkExtrasBundle(upstreamAdapter, upstreamBundle);
        }

        return builder.build();
    }

    // Logs every adapter response of the waterfall when DEBUG_WATERFALL is on.
    private static void logWaterfall(ResponseInfo responseInfo) {
        if (!DoodleAds.DEBUG_WATERFALL) {
            return;
        }
        if (responseInfo == null) {
            return;
        }
        List<AdapterResponseInfo> adapterResponses = responseInfo.getAdapterResponses();
        if (adapterResponses == null || adapterResponses.isEmpty()) {
            return;
        }
        // One header line with the count, then a line per source such as "[1] SourceB / InstanceB
        // latency=80ms FAILED: message".
        StringBuilder sb = new StringBuilder("waterfall sequence (").append(adapterResponses.size()).append(" entries):");
        for (int i = 0; i < adapterResponses.size(); i++) {
            AdapterResponseInfo r = adapterResponses.get(i);
            sb.append("\n  [").append(i).append("] ")
                    .append(r.getAdSourceName())
                    .append(" / ").append(r.getAdSourceInstanceName())
                    .append(" latency=").append(r.getLatencyMillis()).append("ms");
            if (r.getAdError() != null) {
                sb.append(" FAILED: ").append(r.getAdError().getMessage());
            } else {
                sb.append(" FILLED");
            }
        }
        Log.d(TAG, sb.toString());
    }

    @Override
    public void destroy(){
        // Only drops the reference, so show() returns false until another load() succeeds.
        rewardedAd = null;
    }

    @Override
    public AdsType getAdsType() {
        return AdsType.Admob;
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd != null;
    }

    @Override
    public void load() {
        mainHandler.post(() -> {
            try {
                AdManagerAdRequest adRequest = buildRequest();
                RewardedAd.load(activity, adUnitId, adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clears any earlier ad, so isLoaded() is false after a failed reload.
                        rewardedAd = null;
                        Log.d(TAG, "LayerVideoAdmob load failed adUnitId=" + adUnitId + ": " + loadAdError.getMessage());
                        logWaterfall(loadAdError.getResponseInfo());
                        slot.onAdLoadFailed(loadAdError.getCode());
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {

                        rewardedAd = ad;

                        // Only the paid listener is set at load; the content callback waits until
                        // show().
                        rewardedAd.setOnPaidEventListener(LayerVideoAdmob.this);
                        Log.d(TAG, "LayerVideoAdmob loaded adUnitId=" + adUnitId);
                        logWaterfall(ad.getResponseInfo());
                        slot.onAdLoaded(AdsType.Admob);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from building the request or starting the load become a load failure
                // with code -1.
                slot.onAdLoadFailed(-1);
            }
        });
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        // Uses the ad held when the event arrives; if it was already cleared by dismissal, or has
        // no adapter class name, an empty string is sent.
        String mediationAdapterClassName = rewardedAd != null && rewardedAd.getResponseInfo() != null && rewardedAd.getResponseInfo().getMediationAdapterClassName() != null ? rewardedAd.getResponseInfo().getMediationAdapterClassName() : "";
        // Micros become currency units, for example 25000 micros gives 0.025.
        slot.onAdRevenuePaid(AdsType.Admob, adValue.getValueMicros() / 1000000.0, null, adUnitId, mediationAdapterClassName);
    }

    @Override
    public boolean show() {
        if (rewardedAd == null) {
            return false;
        }

        // Reset before every show so a reward earned on an earlier ad cannot mark this one as
        // watched.
        isSkipped = true;
        // Attached before the show call so display, failure and dismissal of this ad are caught.
        rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
        // The lambda is the reward callback, which runs only when the user earns the reward.
        rewardedAd.show(activity, (rewardItem) -> {

            // Marks this presentation as rewarded, which the dismissal callback then passes to the
            // slot as not skipped.
            isSkipped = false;

            if (listener != null) {
                listener.onVideoAdsRewarded(AdsType.Admob, rewardItem.getAmount(), rewardItem.getType());
            }
        });

        // Reported right after the show request, before display or failure arrive through the
        // content callback.
        slot.onAdShowed(AdsType.Admob);

        return true;
    }
}
