/* Stand-in for the ad SDK (play-services-ads is not served here): only what DDLayerCustomEvent uses. */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/** The parameters of one load: the server's and the app's extras. */
public class MediationAdConfiguration {
    private final Bundle serverParameters;
    private final Bundle mediationExtras;

    public MediationAdConfiguration(Bundle serverParameters, Bundle mediationExtras) {
        this.serverParameters = serverParameters;
        this.mediationExtras = mediationExtras;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public Bundle getMediationExtras() {
        return mediationExtras;
    }
}
