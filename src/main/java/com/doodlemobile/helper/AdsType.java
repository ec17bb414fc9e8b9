package com.doodlemobile.helper;

/** The ad network that served an ad. */
public enum AdsType {
    Admob, MAX, UnityAds
}
