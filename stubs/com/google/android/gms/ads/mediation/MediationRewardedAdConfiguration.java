/* Stand-in for the ad SDK (play-services-ads is not served here): only what DDLayerCustomEvent uses. */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

public class MediationRewardedAdConfiguration extends MediationAdConfiguration {

    public MediationRewardedAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        super(serverParameters, mediationExtras);
    }
}
