/*
 * Drives the AdMob custom-event adapter DDLayerCustomEvent with hand-built mediation
 * configurations and checks two effects. Every load fails through the callback with a code. A
 * parsed "parameter" price is recorded in LayerPriceRegistry as a probe, which resolveFloor maps
 * to the highest ladder step below it, or to the ladder top when nothing is recorded. The
 * registry's boolean selects the rewarded (true) or interstitial (false) side.
 */
package com.doodlemobile.helper;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.doodlemobile.helper.layer.LayerPriceRegistry;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DDLayerCustomEventTest {

    /**
     * Ladder the probes are resolved against: 0.03 resolves to 0.02 and 0.06 to 0.05.
     */
    private static final List<Double> LADDER = List.of(0.01, 0.02, 0.05);

    private final DDLayerCustomEvent adapter = new DDLayerCustomEvent();
    private final List<AdError> failures = new ArrayList<>();

    /**
     * The registry is static, so both sides are cleared to stop probes carrying over between
     * tests.
     */
    @Before
    public void clearRegistry() {
        LayerPriceRegistry.clear(false);
        LayerPriceRegistry.clear(true);
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * Returns the code of the most recent failure reported to failures.
     */
    private int loadInterstitial(String parameter, Bundle extras) {
        adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(
                bundle("parameter", parameter), extras), failures::add);
        return failures.get(failures.size() - 1).getCode();
    }

    @Test
    public void probeIsRecordedForItsUnitAndTheLoadFails() {
        // The leading "$" is accepted, and the load still fails with 102 after recording the
        // probe.
        assertEquals(102, loadInterstitial("$0.03", bundle("layerAdUnitId", "unit1")));

        assertEquals(1, failures.size());
        assertEquals(0.02, LayerPriceRegistry.resolveFloor(false, "unit1", LADDER), 0);
    }

    @Test
    public void probeWithoutUnitBecomesTheActiveOne() {
        // No extras means no unit id, so the probe applies to whatever unit asks next.
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(
                bundle("parameter", "0.06"), null), failures::add);

        assertEquals(102, failures.get(0).getCode());
        assertEquals(0.05, LayerPriceRegistry.resolveFloor(true, "any", LADDER), 0);
    }

    @Test
    public void badParametersAndOtherFormatsFail() {
        // An empty parameter gives 101, and an unparseable one gives 103.
        assertEquals(101, loadInterstitial("", null));
        assertEquals(103, loadInterstitial("n/a", bundle("layerAdUnitId", "unit1")));
        // Neither recorded a probe for the unit, so it resolves to the top of the ladder.
        assertEquals(0.05, LayerPriceRegistry.resolveFloor(false, "unit1", LADDER), 0);

        // Banner loads fail with 104 and native loads with 105, whatever the parameter.
        adapter.loadBannerAd(new MediationBannerAdConfiguration(bundle("parameter", "1"), null), failures::add);
        assertEquals(104, failures.get(2).getCode());
        adapter.loadNativeAd(new MediationNativeAdConfiguration(bundle("parameter", "1"), null), failures::add);
        assertEquals(105, failures.get(3).getCode());
    }
}
