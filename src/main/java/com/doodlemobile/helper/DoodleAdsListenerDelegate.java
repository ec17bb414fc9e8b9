/*
 * Wraps another DoodleAdsListener and passes each call straight through with the same arguments in
 * the same order. A null delegate is allowed: getters then return null and callbacks do nothing,
 * so callers never need their own null check. A subclass can override single methods to intercept
 * or change one event, and either call super or use the protected delegate directly. No state is
 * kept besides the delegate, so behaviour depends entirely on the wrapped listener.
 */
package com.doodlemobile.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.doodlemobile.helper.layer.LayerConfig;
import com.doodlemobile.helper.mab.MabConfig;

public class DoodleAdsListenerDelegate implements DoodleAdsListener {

    /**
     * Set once in the constructor and never reassigned; a subclass using it directly must do its
     * own null check, as every method here does.
     */
    protected final DoodleAdsListener delegate;

    /**
     * Accepts null, which turns every method below into a null-returning or empty call.
     */
    public DoodleAdsListenerDelegate(DoodleAdsListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public Activity getActivity() {
        // Returns null when there is no delegate, so callers that need an Activity must check for
        // null.
        return delegate != null ? delegate.getActivity() : null;
    }

    @Override
    public BannerConfig[] getAdmobBannerConfigs() {
        return delegate != null ? delegate.getAdmobBannerConfigs() : null;
    }

    @Override
    public String getApsAppKey(){
        return delegate != null ? delegate.getApsAppKey() : null;
    }

    @Override
    public Context getContext() {
        return delegate != null ? delegate.getContext() : null;
    }

    @Override
    public Class getCustomEventAdapterClass(AdFormatType type) {
        // Returns null with no delegate, meaning no adapter class is supplied for the given
        // format.
        return delegate != null ? delegate.getCustomEventAdapterClass(type) : null;
    }

    @Override
    public Bundle getCustomEventExtrasBundle(AdFormatType adFormatType) {
        return delegate != null ? delegate.getCustomEventExtrasBundle(adFormatType) : null;
    }

    @Override
    public DAdsConfig[] getInterstitialConfigs() {
        // The config array comes straight from the delegate, or is null; it is not copied.
        return delegate != null ? delegate.getInterstitialConfigs() : null;
    }

    @Override
    public LayerConfig getLayerInterstitialConfig(){
        // The layer and mab config getters below follow the same rule: the delegate's object, or
        // null.
        return delegate != null ? delegate.getLayerInterstitialConfig() : null;
    }

    @Override
    public LayerConfig getLayerVideoConfig(){
        return delegate != null ? delegate.getLayerVideoConfig() : null;
    }

    @Override
    public MabConfig getMabInterstitialConfig(){
        return delegate != null ? delegate.getMabInterstitialConfig() : null;
    }

    @Override
    public MabConfig getMabVideoConfig(){
        return delegate != null ? delegate.getMabVideoConfig() : null;
    }

    @Override
    public DAdsConfig[] getVideoAdsConfigs() {
        return delegate != null ? delegate.getVideoAdsConfigs() : null;
    }

    @Override
    public void onAdaptiveBannerHeight(int height) {
        // The callbacks from here on are pure forwards: nothing happens without a delegate, and no
        // event is queued for later.
        if (delegate != null)
            delegate.onAdaptiveBannerHeight(height);
    }

    @Override
    public void onBannerClicked(AdsType type) {
        if (delegate != null)
            delegate.onBannerClicked(type);
    }

    @Override
    public void onBannerLoaded() {
        if (delegate != null)
            delegate.onBannerLoaded();
    }

    @Override
    public void onFacebookInterstitialDismissed() {
        if (delegate != null)
            delegate.onFacebookInterstitialDismissed();
    }

    @Override
    public void onFacebookInterstitialDisplayed() {
        if (delegate != null)
            delegate.onFacebookInterstitialDisplayed();
    }

    @Override
    public void onFacebookLoggingImpression(AdsType adsType, float ecpm,
                                            String waterfallId,
                                            String utmSource,
                                            String group,
                                            String configName) {
        // All six impression values are forwarded unchanged, including null strings.
        if (delegate != null)
            delegate.onFacebookLoggingImpression(adsType, ecpm, waterfallId, utmSource, group, configName);
    }

    @Override
    public void onFacebookVideoClosed() {
        if (delegate != null)
            delegate.onFacebookVideoClosed();
    }

    @Override
    public void onFacebookVideoCompleted() {
        if (delegate != null)
            delegate.onFacebookVideoCompleted();
    }

    @Override
    public void onFacebookVideoLoggingImpression(AdsType adsType, float ecpm,
                                                 String waterfallId,
                                                 String utmSource,
                                                 String group,
                                                 String configName) {

        // This matches the interstitial impression forward above, with the same six arguments in
        // the same order.
        if (delegate != null)
            delegate.onFacebookVideoLoggingImpression(adsType, ecpm, waterfallId, utmSource, group, configName);
    }

    @Override
    public void onInterstitialAdClicked(AdsType type) {
        if (delegate != null)
            delegate.onInterstitialAdClicked(type);
    }

    @Override
    public void onInterstitialAdClosed() {
        if (delegate != null)
            delegate.onInterstitialAdClosed();
    }

    @Override
    public void onInterstitialAdEcpm(AdsType adsType, float ecpm,
                                     String waterfallId,
                                     String utmSource,
                                     String group,
                                     String configName) {
        // The eCPM arrives as a float here, while onMaxInterstitialAdLoadedEcpm below takes a
        // double; each is forwarded without conversion.
        if (delegate != null)
            delegate.onInterstitialAdEcpm(adsType, ecpm, waterfallId, utmSource, group, configName);
    }

    @Override
    public void onInterstitialAdLoadError(AdsType type, int errorCode) {
        if (delegate != null)
            delegate.onInterstitialAdLoadError(type, errorCode);
    }

    @Override
    public void onInterstitialAdLoaded() {
        if (delegate != null)
            delegate.onInterstitialAdLoaded();
    }

    @Override
    public void onInterstitialAdShowed(AdsType type) {
        if (delegate != null)
            delegate.onInterstitialAdShowed(type);
    }

    @Override
    public void onLoadMaxAmazonBanner(DoodleAdsMaxAmazonListener listener) {
        if (delegate != null) {
            // The listener object is passed on as is; without a delegate it is never used, so
            // nothing calls it back.
            delegate.onLoadMaxAmazonBanner(listener);
        }
    }

    @Override
    public void onMaxInterstitialAdLoadedEcpm(double ecpm){
        if(delegate != null){
            delegate.onMaxInterstitialAdLoadedEcpm(ecpm);
        }
    }

    @Override
    public void onShowAmazonInterstitial(float width, float height) {
        if(delegate != null){
            // Width and height are forwarded as floats without rounding or scaling.
            delegate.onShowAmazonInterstitial(width, height);
        }
    }

    @Override
    public void onShowAmazonVideo(float width, float height) {
        if(delegate != null){
            delegate.onShowAmazonVideo(width, height);
        }
    }

    @Override
    public void onVideoAdLoadError(AdsType type, int errorCode) {
        if (delegate != null)
            delegate.onVideoAdLoadError(type, errorCode);
    }

    @Override
    public void onVideoAdsClicked(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsClicked(type);
    }

    @Override
    public void onVideoAdsClosed(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsClosed(type);
    }

    @Override
    public void onVideoAdsEcpm(AdsType adsType, float ecpm,
                               String waterfallId,
                               String utmSource,
                               String group,
                               String configName) {
        // Forwards the video eCPM report with the same six arguments as the interstitial version.
        if (delegate != null)
            delegate.onVideoAdsEcpm(adsType, ecpm, waterfallId, utmSource, group, configName);
    }

    @Override
    public void onVideoAdsReady(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsReady(type);
    }

    @Override
    public void onVideoAdsRewarded(AdsType type, int value, String currency) {
        // The reward value and currency are forwarded untouched, so zero amounts and null currency
        // are up to the delegate to handle.
        if (delegate != null)
            delegate.onVideoAdsRewarded(type, value, currency);
    }

    @Override
    public void onVideoAdsShowed(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsShowed(type);
    }

    @Override
    public void onVideoAdsShowedFailed(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsShowedFailed(type);
    }

    @Override
    public void onVideoAdsSkipped(AdsType type) {
        if (delegate != null)
            delegate.onVideoAdsSkipped(type);
    }

    @Override
    public void onVideoShowStart(AdsType type) {
        // This is the last forward; like the others it does nothing when the delegate is null.
        if (delegate != null) {
            delegate.onVideoShowStart(type);
        }
    }
}
