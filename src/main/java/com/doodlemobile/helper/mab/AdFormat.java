/*
 * Format a LayerEngine is built for: MainActivity passes Interstitial or Rewarded.
 */
package com.doodlemobile.helper.mab;

public enum AdFormat {
    Interstitial, Rewarded
}
