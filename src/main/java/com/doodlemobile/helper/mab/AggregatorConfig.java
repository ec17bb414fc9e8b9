/*
 * Immutable per-aggregator settings read by the auction code. MabAuctioneer orders aggregators by
 * priority, scales prices with the raise rates, picks from the ad-unit list and applies the retry
 * rule, while MabBidder uses the two time settings. Constructors that omit mabId pass null, and
 * the eight-argument form also sets deferRetryUntilShown to false.
 */
package com.doodlemobile.helper.mab;

import java.util.List;

public class AggregatorConfig {
    private final String adPlatform;
    /**
     * MabAuctioneer.selectAdUnitSpec scans this list in order and stops at the first unit whose
     * floor reaches the target price, so the list order decides which units can be chosen.
     */
    private final List<AdUnitSpec> adUnitIds;
    private final String aggregatorId;
    /**
     * Seconds a loaded ad stays usable; MabBidder multiplies it by 1000 for its expiry timer.
     */
    private final double cacheExpireSecond;
    /**
     * Nullable; MabBidder uses 60 seconds when it is null.
     */
    private final Double loadTimeoutSecond;
    private final String mabId;
    /**
     * MabAuctioneer sorts ascending on this value, so a smaller number is tried first.
     */
    private final int priority;
    private final double raiseRate;
    /**
     * Nullable; when null, a self-raise request uses raiseRate and onShown does not queue a
     * self-raise bid.
     */
    private final Double selfRaiseRate;
    private final boolean deferRetryUntilShown;

    public AggregatorConfig(String aggregatorId, String adPlatform, int priority, double raiseRate,
                            Double selfRaiseRate, double cacheExpireSecond, Double loadTimeoutSecond,
                            List<AdUnitSpec> adUnitIds) {
        this(aggregatorId, null, adPlatform, priority, raiseRate, selfRaiseRate, cacheExpireSecond, loadTimeoutSecond, adUnitIds, false);
    }

    public AggregatorConfig(String aggregatorId, String adPlatform, int priority, double raiseRate,
                            Double selfRaiseRate, double cacheExpireSecond, Double loadTimeoutSecond,
                            List<AdUnitSpec> adUnitIds, boolean deferRetryUntilShown) {
        this(aggregatorId, null, adPlatform, priority, raiseRate, selfRaiseRate, cacheExpireSecond, loadTimeoutSecond, adUnitIds, deferRetryUntilShown);
    }

    public AggregatorConfig(String aggregatorId, String mabId, String adPlatform, int priority, double raiseRate,
                            Double selfRaiseRate, double cacheExpireSecond, Double loadTimeoutSecond,
                            List<AdUnitSpec> adUnitIds, boolean deferRetryUntilShown) {
        this.aggregatorId = aggregatorId;
        this.mabId = mabId;
        this.adPlatform = adPlatform;
        this.priority = priority;
        this.raiseRate = raiseRate;
        this.selfRaiseRate = selfRaiseRate;
        this.cacheExpireSecond = cacheExpireSecond;
        this.loadTimeoutSecond = loadTimeoutSecond;
        this.adUnitIds = adUnitIds;
        this.deferRetryUntilShown = deferRetryUntilShown;
    }

    public String getAdPlatform() {
        return adPlatform;
    }

    public List<AdUnitSpec> getAdUnitIds() {
        return adUnitIds;
    }

    public String getAggregatorId() {
        return aggregatorId;
    }

    public double getCacheExpireSecond() {
        return cacheExpireSecond;
    }

    public Double getLoadTimeoutSecond() {
        return loadTimeoutSecond;
    }

    public String getMabId() {
        return mabId;
    }

    public int getPriority() {
        return priority;
    }

    public double getRaiseRate() {
        return raiseRate;
    }

    public Double getSelfRaiseRate() {
        return selfRaiseRate;
    }

    public boolean isDeferRetryUntilShown() {
        return deferRetryUntilShown;
    }
}
