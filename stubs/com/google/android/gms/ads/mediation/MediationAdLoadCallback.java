/* Stand-in for the ad SDK (play-services-ads is not served here): only what DDLayerCustomEvent uses. */
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** @param <T> the loaded ad, @param <U> its callback */
public interface MediationAdLoadCallback<T, U> {

    void onFailure(AdError error);
}
