/*
 * Empty type, returned in arrays by the interstitial and video config getters.
 */
package com.doodlemobile.helper;

public class DAdsConfig {
}
