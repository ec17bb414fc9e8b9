package com.doodlemobile.helper.layer;

import com.doodlemobile.helper.AdsType;

/**
 * One ad of a network, held by a {@link LayerSlot} and reporting back to it.
 */
public interface LayerAdBase {

    AdsType getAdsType();

    void load();

    boolean isLoaded();

    /** @return {@code true} if the show was dispatched. */
    boolean show();

    void destroy();
}
