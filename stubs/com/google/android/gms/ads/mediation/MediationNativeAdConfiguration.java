/* Stand-in for the ad SDK (play-services-ads is not served here): only what DDLayerCustomEvent uses. */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationNativeAdConfiguration extends MediationAdConfiguration {

    public MediationNativeAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        super(serverParameters, mediationExtras);
    }
}
