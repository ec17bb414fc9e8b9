/*
 * Its four callbacks have the same signatures as the matching DoodleAdsListener methods, so the
 * same eCPM and show arguments fit both.
 */
package com.doodlemobile.helper;

/**
 * Analytics side of the ad events: revenue and impressions.
 */
public interface DoodleBiListener {

    void onInterstitialAdEcpm(AdsType adsType, float ecpm, String waterfallId,
                              String utmSource, String group, String configName);

    void onInterstitialAdShowed(AdsType type);

    void onVideoAdsEcpm(AdsType adsType, float ecpm, String waterfallId,
                        String utmSource, String group, String configName);

    void onVideoAdsShowed(AdsType type);
}
