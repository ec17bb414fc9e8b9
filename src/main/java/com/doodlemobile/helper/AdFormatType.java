/*
 * The two formats that DoodleAdsListener's custom-event adapter and extras getters take.
 */
package com.doodlemobile.helper;

public enum AdFormatType {
    Interstitial, Video
}
