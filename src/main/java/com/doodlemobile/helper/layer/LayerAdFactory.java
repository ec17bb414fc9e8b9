package com.doodlemobile.helper.layer;

/**
 * Creates the ad for one slot load; may return null when the platform is not supported.
 */
public interface LayerAdFactory {

    LayerAdBase create(String adPlatform, String adUnitId, LayerSlot slot);
}
