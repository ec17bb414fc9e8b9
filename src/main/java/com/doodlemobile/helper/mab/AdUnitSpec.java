/*
 * Immutable description of one ad unit: its id, the floor eCPM used to pick it in an auction, and
 * an optional Amazon slot id.
 */
package com.doodlemobile.helper.mab;

public class AdUnitSpec {
    private final String adUnitId;
    private final double floorEcpm;
    private final String adAmazonSlotId;

    /**
     * The two-argument form leaves the Amazon slot id null.
     */
    public AdUnitSpec(String adUnitId, double floorEcpm) {
        this(adUnitId, floorEcpm, null);
    }

    public AdUnitSpec(String adUnitId, double floorEcpm, String adAmazonSlotId) {
        this.adUnitId = adUnitId;
        this.floorEcpm = floorEcpm;
        this.adAmazonSlotId = adAmazonSlotId;
    }

    public String getAdAmazonSlotId() {
        return adAmazonSlotId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getFloorEcpm() {
        return floorEcpm;
    }
}
