/*
 * Wraps one Ad Manager interstitial ad unit as a layer ad source. load() builds a request that
 * carries the layer and upstream extras, asks the SDK for an ad on the main thread, and keeps the
 * result in interstitialAd, which isLoaded(), show() and onPaidEvent() all read. Each SDK event is
 * passed to the LayerSlot: load success or failure, show request, display, display failure,
 * dismissal and paid revenue; clicks go to the optional DoodleAdsListener instead. The held ad is
 * cleared on dismissal or destroy(), so load() must succeed again before the next show().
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
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import java.util.List;

/**
 * The class is its own paid-event listener, so revenue from every ad it loads arrives in the
 * single onPaidEvent method below.
 */
public class LayerInterstitialAdmob implements LayerAdBase, OnPaidEventListener {
    private static final String TAG = "DDLAYER";
    // Loads are posted to the main thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as the SDK ad unit id, as the layerAdUnitId extra for the layer adapter, and as the
     * unit reported with revenue.
     */
    private final String adUnitId;
    private final LayerSlot slot;
    /**
     * The same activity is used to load and to show the ad.
     */
    private final Activity activity;
    /**
     * May be null; every use is guarded, and then clicks go unreported and requests carry only the
     * layer adapter bundle.
     */
    private final DoodleAdsListener listener;
    /**
     * Written by the load and dismissal callbacks; null means nothing is ready, which makes
     * isLoaded() false and show() return false.
     */
    private AdManagerInterstitialAd interstitialAd;

    public LayerInterstitialAdmob(String adUnitId, LayerSlot slot, Activity activity, DoodleAdsListener listener) {
        this.adUnitId = adUnitId;
        this.slot = slot;
        this.activity = activity;
        this.listener = listener;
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
                ? listener.getCustomEventExtrasBundle(AdFormatType.Interstitial) : null;
        Class upstreamAdapter = listener != null
                ? listener.getCustomEventAdapterClass(AdFormatType.Interstitial) : null;
        // Both values are needed; if the upstream class is the layer adapter, its bundle would
        // share the key of adapterBundle above and is skipped.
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
        // Produces a header with the entry count, then one line per source, for example "[0]
        // SourceA / InstanceA latency=120ms FILLED", or the error message after FAILED.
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
        // Only drops the reference, so isLoaded() is false and show() returns false until another
        // load() succeeds.
        interstitialAd = null;
    }

    @Override
    public AdsType getAdsType() {
        return AdsType.Admob;
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd != null;
    }

    @Override
    public void load() {
        mainHandler.post(() -> {
            try {
                // Built inside the posted task, so the listener's extras are read when the task
                // runs, not when load() is called.
                AdManagerAdRequest adRequest = buildRequest();
                AdManagerInterstitialAd.load(activity, adUnitId, adRequest, new AdManagerInterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clears any earlier ad, so isLoaded() is false after a failed reload.
                        interstitialAd = null;
                        Log.d(TAG, "LayerInterstitialAdmob load failed adUnitId=" + adUnitId + ": " + loadAdError.getMessage());
                        logWaterfall(loadAdError.getResponseInfo());
                        slot.onAdLoadFailed(loadAdError.getCode());
                    }

                    @Override
                    public void onAdLoaded(AdManagerInterstitialAd ad) {
                        interstitialAd = ad;
                        // Registered on each new ad, so its paid events reach onPaidEvent below.
                        interstitialAd.setOnPaidEventListener(LayerInterstitialAdmob.this);
                        // The content callback is attached as soon as the ad loads, so it is in
                        // place before show() runs.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                // Called when a click is recorded for an ad.
                                if (listener != null) {
                                    listener.onInterstitialAdClicked(AdsType.Admob);
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.
                                // Set the ad reference to null so you don't show the ad a second time.

                                interstitialAd = null;

                                // Always false here: interstitials are never reported as skipped.
                                slot.onAdHidden(AdsType.Admob, false);
                            }

                            // The ad reference is not cleared on a failed display, so isLoaded()
                            // stays true.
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
                        });
                        Log.d(TAG, "LayerInterstitialAdmob loaded adUnitId=" + adUnitId);
                        logWaterfall(ad.getResponseInfo());
                        slot.onAdLoaded(AdsType.Admob);
                    }
                });
            } catch (Exception e) {
                // Any exception from building the request or starting the load is reported as a
                // load failure with code -1 rather than an SDK error code.
                e.printStackTrace();
                slot.onAdLoadFailed(-1);
            }
        });
    }

    @Override
    public void onPaidEvent(AdValue adValue) {
        // Read from the ad held at the moment of the event; if it has been cleared or has no
        // adapter class name, an empty string is sent.
        String mediationAdapterClassName = interstitialAd != null && interstitialAd.getResponseInfo() != null && interstitialAd.getResponseInfo().getMediationAdapterClassName() != null ? interstitialAd.getResponseInfo().getMediationAdapterClassName() : "";
        // Micros are turned into currency units, for example 1500 micros gives 0.0015.
        slot.onAdRevenuePaid(AdsType.Admob, adValue.getValueMicros() / 1000000.0, null, adUnitId, mediationAdapterClassName);
    }

    @Override
    public boolean show() {
        if (interstitialAd == null) {
            return false;
        }

        interstitialAd.show(activity);

        // Reported straight after the show request and before the callbacks above fire, so the
        // slot receives it even when display later fails.
        slot.onAdShowed(AdsType.Admob);

        return true;
    }
}
