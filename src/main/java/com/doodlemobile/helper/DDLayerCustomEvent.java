/*
 * Acts as an ad mediation adapter that never serves an ad. Interstitial and rewarded loads read an
 * eCPM from the "parameter" server value, record it in LayerPriceRegistry, and then report failure
 * so mediation moves on to the next source. Native and banner loads fail at once. Every failure
 * uses ERROR_DOMAIN with its own code from 101 to 105, so the stage that ended a load can be told
 * apart. Initialization succeeds at once and the lifecycle callbacks are empty, since the adapter
 * keeps no state between loads.
 */
package com.doodlemobile.helper;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.doodlemobile.helper.layer.LayerPriceRegistry;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdConfiguration;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdCallback;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper;
import com.google.android.gms.ads.mediation.VersionInfo;

import java.util.List;

public class DDLayerCustomEvent extends Adapter implements MediationAdapter {

    private static final String TAG = "DDLayerCustomEvent";
    /**
     * Shared by every AdError this adapter reports, so codes 101 to 105 are read together with
     * this domain.
     */
    private static final String ERROR_DOMAIN = "com.doodlemobile.helper";

    /**
     * Core no-op + probe logic: parses the server parameter, records the eCPM as a "probe",
     * and always fails the load so the next waterfall network is tried.
     *
     * @param isRewarded true for rewarded video, false for interstitial
     */
    private static <T> void recordProbeAndFail(boolean isRewarded,
                                               MediationAdConfiguration mediationAdConfiguration,
                                               MediationAdLoadCallback<T, ?> mediationAdLoadCallback) {
        // Every path through this block ends in onFailure: 101 for a missing parameter, 102 after
        // a recorded probe, and 103 when anything throws, with the exception message as its text.
        try {
            Bundle serverParameters = mediationAdConfiguration.getServerParameters();
            // A null server bundle is treated the same as a missing key.
            String parameter = serverParameters != null ? serverParameters.getString("parameter") : null;
            // TextUtils.isEmpty covers both null and "", so neither reaches the parser.
            if (TextUtils.isEmpty(parameter)) {
                mediationAdLoadCallback.onFailure(new AdError(101,
                        "empty parameter", ERROR_DOMAIN));
                return;
            }
            // Parsing happens before the ad unit lookup, so a parameter the parser rejects ends in
            // error 103 and nothing is recorded.
            double ecpm = LayerPriceRegistry.parseProbeParameter(parameter);
            String adType = isRewarded ? "video" : "inter";

            // Ad unit id from the mediation extras; without it the hit is attributed
            // to the currently active probe.
            Bundle mediationExtras = mediationAdConfiguration.getMediationExtras();
            String layerAdUnitId = mediationExtras != null ? mediationExtras.getString(
                    "layerAdUnitId") : null;
            if (!TextUtils.isEmpty(layerAdUnitId)) {
                LayerPriceRegistry.recordProbeHit(isRewarded, layerAdUnitId, ecpm);
            } else {
                LayerPriceRegistry.recordActiveProbeHit(isRewarded, ecpm);
            }
            // The log shows adUnitId=null when the hit went to the active probe.
            Log.d(TAG, "probe hit type=" + adType + " ecpm=" + ecpm + " adUnitId="
                    + layerAdUnitId);

            // always fail — this adapter only probes, it never shows ads
            mediationAdLoadCallback.onFailure(new AdError(102,
                    "No ads to show", ERROR_DOMAIN));
        } catch (Exception e) {
            Log.e(TAG, "probe failed: " + e.getMessage());
            mediationAdLoadCallback.onFailure(new AdError(103,
                    e.getMessage(), ERROR_DOMAIN));
        }
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // Reports success immediately, whatever configurations are passed, because nothing needs
        // setting up.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        // Both the SDK and the adapter versions are the fixed value 1.0.0.
        return new VersionInfo(1, 0, 0);
    }

    @Override
    public VersionInfo getVersionInfo() {
        return new VersionInfo(1, 0, 0);
    }

    // ---- Lifecycle callbacks ----

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    // ---- Interstitial ----

    @Override
    public void loadInterstitialAd(MediationInterstitialAdConfiguration mediationInterstitialAdConfiguration, MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback> mediationAdLoadCallback) {
        // false records the hit as type "inter" in the registry's interstitial slot.
        recordProbeAndFail(false, mediationInterstitialAdConfiguration, mediationAdLoadCallback);
    }

    // ---- Rewarded video ----

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        // true records the hit as type "video" in the registry's rewarded slot.
        recordProbeAndFail(true, mediationRewardedAdConfiguration, mediationAdLoadCallback);
    }

    // ---- Native (not supported) ----

    @Override
    public void loadNativeAd(MediationNativeAdConfiguration mediationNativeAdConfiguration, MediationAdLoadCallback<UnifiedNativeAdMapper, MediationNativeAdCallback> mediationAdLoadCallback) {
        // Fails with code 105 without reading the configuration or recording a probe.
        mediationAdLoadCallback.onFailure(new AdError(105,
                "native not supported", ERROR_DOMAIN));
    }

    // ---- Banner (not supported) ----

    @Override
    public void loadBannerAd(MediationBannerAdConfiguration mediationBannerAdConfiguration, MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> mediationAdLoadCallback) {
        // Fails with code 104 without reading the configuration or recording a probe.
        mediationAdLoadCallback.onFailure(new AdError(104,
                "banner not supported", ERROR_DOMAIN));
    }
}
