/*
 * Getters are pulled by the ad helpers for the host activity, context, per-format configs and
 * keys, and the void methods push events back to the game. MainActivity supplies one by
 * subclassing DoodleAdsListenerDelegate with a null delegate and overriding only getActivity and
 * getContext. DoodleAdsListenerDelegateTest walks every method here by reflection, so a new method
 * is forwarded and checked without test changes.
 */
package com.doodlemobile.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.doodlemobile.helper.layer.LayerConfig;
import com.doodlemobile.helper.mab.MabConfig;

/**
 * What the game hands to the ads helpers: its activity and configs, and the ad events it hears.
 */
public interface DoodleAdsListener {

    Activity getActivity();

    BannerConfig[] getAdmobBannerConfigs();

    String getApsAppKey();

    Context getContext();

    Class getCustomEventAdapterClass(AdFormatType type);

    Bundle getCustomEventExtrasBundle(AdFormatType adFormatType);

    DAdsConfig[] getInterstitialConfigs();

    LayerConfig getLayerInterstitialConfig();

    LayerConfig getLayerVideoConfig();

    MabConfig getMabInterstitialConfig();

    MabConfig getMabVideoConfig();

    DAdsConfig[] getVideoAdsConfigs();

    void onAdaptiveBannerHeight(int height);

    void onBannerClicked(AdsType type);

    void onBannerLoaded();

    void onFacebookInterstitialDismissed();

    void onFacebookInterstitialDisplayed();

    /**
     * Shares its six-parameter shape (network, eCPM as float, then four strings) with
     * onFacebookVideoLoggingImpression, onInterstitialAdEcpm and onVideoAdsEcpm.
     */
    void onFacebookLoggingImpression(AdsType adsType, float ecpm, String waterfallId,
                                     String utmSource, String group, String configName);

    void onFacebookVideoClosed();

    void onFacebookVideoCompleted();

    void onFacebookVideoLoggingImpression(AdsType adsType, float ecpm, String waterfallId,
                                          String utmSource, String group, String configName);

    void onInterstitialAdClicked(AdsType type);

    void onInterstitialAdClosed();

    void onInterstitialAdEcpm(AdsType adsType, float ecpm, String waterfallId,
                              String utmSource, String group, String configName);

    /**
     * LayerEngineTest expects -1 when a unit fails to load and -11101 when no load answer arrives
     * within the load timeout.
     */
    void onInterstitialAdLoadError(AdsType type, int errorCode);

    void onInterstitialAdLoaded();

    void onInterstitialAdShowed(AdsType type);

    void onLoadMaxAmazonBanner(DoodleAdsMaxAmazonListener listener);

    void onMaxInterstitialAdLoadedEcpm(double ecpm);

    void onShowAmazonInterstitial(float width, float height);

    void onShowAmazonVideo(float width, float height);

    void onVideoAdLoadError(AdsType type, int errorCode);

    void onVideoAdsClicked(AdsType type);

    void onVideoAdsClosed(AdsType type);

    void onVideoAdsEcpm(AdsType adsType, float ecpm, String waterfallId,
                        String utmSource, String group, String configName);

    /**
     * In the rewarded flow MainActivityTest checks, a show calls onVideoAdsShowed then
     * onVideoShowStart. Closing the ad then calls onVideoAdsClosed, and the negative dialog button
     * calls onVideoAdsSkipped instead.
     */
    void onVideoAdsReady(AdsType type);

    /**
     * value and currency go through unchanged; the delegate test checks them arriving, for example
     * as [MAX, 8, s2].
     */
    void onVideoAdsRewarded(AdsType type, int value, String currency);

    void onVideoAdsShowed(AdsType type);

    void onVideoAdsShowedFailed(AdsType type);

    void onVideoAdsSkipped(AdsType type);

    void onVideoShowStart(AdsType type);
}
