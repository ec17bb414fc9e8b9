/*
 * Checks how LayerPriceRegistry picks a price floor from an ascending ladder for interstitial
 * (false) and rewarded (true) placements. A per-unit probe is used first, then the placement's
 * active probe once, then the top of the ladder. It also checks how probe strings are parsed.
 */
package com.doodlemobile.helper.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayerPriceRegistryTest {

    private static final List<Double> LADDER = List.of(0.5, 1.0, 2.0);

    @Before
    public void clearRegistry() {
        // The registry is static, so both placements are cleared before each test; probes left
        // over from an earlier test would change which floor is returned.
        LayerPriceRegistry.clear(false);
        LayerPriceRegistry.clear(true);
    }

    @Test
    public void resolveFloorTakesUnitProbeThenActiveProbeOnceThenTopOfLadder() {
        LayerPriceRegistry.recordProbeHit(false, "u", 1.5);
        LayerPriceRegistry.recordActiveProbeHit(false, 0.7);
        LayerPriceRegistry.recordActiveProbeHit(true, 1.5);

        // The unit probe 1.5 gives 1.0, the highest step not above it, because 2.0 is too high.
        assertEquals(1.0, LayerPriceRegistry.resolveFloor(false, "u", LADDER), 0);
        // The unit probe is used up, so the active probe 0.7 is read next and maps down to 0.5.
        assertEquals(0.5, LayerPriceRegistry.resolveFloor(false, "u", LADDER), 0);
        // With both probes consumed, the read falls back to the ladder's top entry.
        assertEquals(2.0, LayerPriceRegistry.resolveFloor(false, "u", LADDER), 0);
        // The rewarded probe was left alone by the interstitial reads.
        assertEquals(1.0, LayerPriceRegistry.resolveFloor(true, "u", LADDER), 0);
    }

    @Test
    public void probeBelowEveryFloorGivesTheFirstAndEmptyLadderGivesZero() {
        LayerPriceRegistry.recordActiveProbeHit(false, 0.1);
        // 0.1 is below every step, so the first entry, 0.5, is returned rather than nothing.
        assertEquals(0.5, LayerPriceRegistry.resolveFloor(false, "u", LADDER), 0);

        LayerPriceRegistry.recordProbeHit(false, "u", 3.0);
        // An empty ladder gives 0 even though a probe of 3.0 is waiting.
        assertEquals(0d, LayerPriceRegistry.resolveFloor(false, "u", List.of()), 0);
    }

    @Test
    public void parseProbeParameterStripsCurrencyAndRejectsNonNumbers() {
        // The leading currency sign is dropped before the number is parsed.
        assertEquals(0.03, LayerPriceRegistry.parseProbeParameter("$0.03"), 0);
        assertThrows(NumberFormatException.class, () -> LayerPriceRegistry.parseProbeParameter("USD"));
        assertThrows(NumberFormatException.class, () -> LayerPriceRegistry.parseProbeParameter("1.2.3"));
    }
}
