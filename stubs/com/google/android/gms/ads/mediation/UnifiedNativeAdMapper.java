/* Stand-in for the ad SDK (play-services-ads is not served here): only what DDLayerCustomEvent uses. */
package com.google.android.gms.ads.mediation;

public class UnifiedNativeAdMapper {
}
