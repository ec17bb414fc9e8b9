/*
 * Marker interface with no methods, passed to onLoadMaxAmazonBanner.
 */
package com.doodlemobile.helper;

public interface DoodleAdsMaxAmazonListener {
}
