/*
 * Wraps one ad request for one aggregator and ad unit, tracks its loading, loaded and expired
 * state, and forwards ad callbacks to a MabEngine. load starts the ad and a load-timeout timer,
 * and onAdLoaded or onAdLoadFailed ends that load. A successful load starts a cache-expiry timer,
 * which show cancels. Both timers run on a Handler bound to the main looper, and setAd must be
 * called before load, getAdsType or isFilled because they use the ad.
 */
package com.doodlemobile.helper.mab;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.AdsType;

public class MabBidder {

    private static final String TAG = "MAB";
    /**
     * Shared counter behind each bidder's id, which MabAuctioneer compares to match callbacks to
     * its in-flight bidder.
     */
    private static int idCounter = 0;

    private final AggregatorConfig config;
    private final AdUnitSpec adUnitSpec;
    private final Handler handler;

    private double ecpm = 0;
    private boolean isLoading = false;
    private boolean isLoaded = false;
    private boolean isExpired = false;
    private MabAdBase ad;
    private Runnable loadTimeoutRunnable;
    private Runnable cacheExpireRunnable;
    private MabEngine engine;
    private final int id = ++idCounter;
    private boolean isSelfRaise = false;

    public MabBidder(AggregatorConfig config, AdUnitSpec adUnitSpec) {
        this.config = config;
        this.adUnitSpec = adUnitSpec;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * For platforms other than MAX, the reported eCPM is raised to the unit's floor; for example,
     * a raw 1.5 on a floor-2.0 unit is stored as 2.0. MAX values pass through unchanged.
     */
    private double adjustEcpm(double rawEcpm) {
        if ("MAX".equals(config.getAdPlatform())) {
            return rawEcpm;
        }
        return Math.max(rawEcpm, adUnitSpec.getFloorEcpm());
    }

    private void destroyAd() {
        try {
            // Errors from the ad's destroy are printed and swallowed so the timer and state
            // cleanup still completes.
            ad.destroy();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void destroy() {
        // Cancels both timers so no timeout or expiry callback reaches the engine after destroy;
        // isExpired is left as it was.
        handler.removeCallbacks(loadTimeoutRunnable);
        handler.removeCallbacks(cacheExpireRunnable);
        isLoading = false;
        isLoaded = false;
        ecpm = 0;
        destroyAd();
    }

    public AdUnitSpec getAdUnitSpec() {
        return adUnitSpec;
    }

    public AdsType getAdsType() {
        return ad.getAdsType();
    }

    public String getAggregatorId() {
        return config.getAggregatorId();
    }

    public AggregatorConfig getConfig() {
        return config;
    }

    public double getEcpm() {
        return ecpm;
    }

    public int getId() {
        return id;
    }

    public boolean isFilled() {
        // This also requires the ad itself to still report loaded, so a bidder marked loaded here
        // can still read as unfilled.
        return isLoaded && !isExpired && ad.isLoaded();
    }

    public boolean isSelfRaise() {
        return isSelfRaise;
    }

    public boolean load() {
        // load is refused while a load is running or a loaded result is held; it can run again
        // only after expiry or destroy clears both flags.
        if (isLoading || isLoaded) {
            Log.d(TAG, "mab_id=" + config.getMabId() + " [load] ignored, isLoading=" + isLoading + " isLoaded=" + isLoaded);
            return false;
        }
        isLoading = true;
        ecpm = 0;

        // For example, a loadTimeoutSecond of 2.5 schedules the timeout 2500 ms later; a null
        // setting uses 60 seconds.
        double timeoutSec = config.getLoadTimeoutSecond() != null ? config.getLoadTimeoutSecond() : 60.0;

        Log.d(TAG, "mab_id=" + config.getMabId() + " [load] id=" + id
                + " aggr=" + config.getAggregatorId()
                + " platform=" + config.getAdPlatform()
                + " adUnitId=" + adUnitSpec.getAdUnitId()
                + " timeout=" + timeoutSec + "s");

        loadTimeoutRunnable = () -> {
            // This flag check makes a timeout that fires after a load result do nothing.
            if (!isLoading) return;
            Log.d(TAG, "mab_id=" + config.getMabId() + " [loadTimeout] id=" + id + " platform=" + config.getAdPlatform() + " timed out");
            isLoading = false;
            destroyAd();
            if (engine != null) {
                engine.bidderLoadFailed(this, getAdsType(), -11101);
            }
        };
        // The timer is posted before ad.load so that a load callback arriving during ad.load finds
        // it already set and can cancel it.
        handler.postDelayed(loadTimeoutRunnable, (long) (timeoutSec * 1000));
        ad.load();
        return true;
    }

    // ==================== Ad callbacks ====================

    public void onAdDisplayed(AdsType type) {
        if (engine != null) engine.onAdDisplayed(type, this);
    }

    public void onAdFailedToDisplay(AdsType type, int errCode) {
        if (engine != null) engine.onAdFailedToDisplay(type, errCode, this);
    }

    public void onAdHidden(AdsType type, boolean finished) {
        if (engine != null) engine.onAdHidden(type, finished, this);
    }

    public void onAdLoadFailed(int errCode) {
        // Results that arrive after a timeout, or when no load is running, are dropped, so the
        // engine hears at most one outcome per load.
        if (!isLoading) return;
        isLoading = false;
        Log.d(TAG, "mab_id=" + config.getMabId() + " [onAdLoadFailed] id=" + id
                + " aggr=" + config.getAggregatorId()
                + " platform=" + config.getAdPlatform()
                + " adUnitId=" + adUnitSpec.getAdUnitId()
                + " errCode=" + errCode);
        handler.removeCallbacks(loadTimeoutRunnable);
        if (engine != null) {
            engine.bidderLoadFailed(this, getAdsType(), errCode);
        }
    }

    /// 通知 engine 广告加载成功
    public void onAdLoaded(AdsType type, double adEcpm) {
        if (!isLoading) return;
        isLoading = false;
        isLoaded = true;
        handler.removeCallbacks(loadTimeoutRunnable);
        // The adjusted value becomes the bidder's eCPM, so auctions compare floor-raised prices.
        ecpm = adjustEcpm(adEcpm);

        Log.d(TAG, "mab_id=" + config.getMabId() + " [onAdLoaded] id=" + id
                + " aggr=" + config.getAggregatorId()
                + " platform=" + config.getAdPlatform()
                + " adUnitId=" + adUnitSpec.getAdUnitId()
                + " ecpm=" + String.format("%.4f", ecpm) + " (raw=" + String.format("%.4f", adEcpm) + ")"
                + " cacheExpire=" + config.getCacheExpireSecond() + "s");

        // 启动缓存过期定时器
        cacheExpireRunnable = () -> {
            isExpired = true;
            isLoaded = false;
            if (engine != null) engine.bidderCacheExpired(this);
        };
        // For example, a cacheExpireSecond of 30 fires after 30000 ms, marking the bidder expired
        // so isFilled turns false.
        handler.postDelayed(cacheExpireRunnable, (long) (config.getCacheExpireSecond() * 1000));

        if (engine != null) {
            engine.bidderLoaded(this, type);
        }
    }

    public void onAdRevenuePaid(AdsType type, double value, String currency, String network, String precision) {
        if (engine != null) engine.onAdRevenuePaid(type, value, currency, network, precision, this);
    }

    public void onAdShowed(AdsType type) {
        if (engine != null) engine.onAdShowed(type, this);
    }

    public void onUserRewarded(AdsType type, int amount, String rewardType) {
        if (engine != null) engine.onUserRewarded(type, amount, rewardType, this);
    }

    // ==================== Setters ====================

    public void setAd(MabAdBase ad) {
        this.ad = ad;
    }

    public void setEngine(MabEngine engine) {
        this.engine = engine;
    }

    public void setSelfRaise(boolean selfRaise) {
        this.isSelfRaise = selfRaise;
    }

    // ==================== Show ====================

    public boolean show() {
        if (!isFilled()) return false;
        // The expiry timer is cancelled before showing so the bidder does not expire while its ad
        // is on screen. A refused show still leaves the timer cancelled.
        handler.removeCallbacks(cacheExpireRunnable);
        return ad.show();
    }
}
