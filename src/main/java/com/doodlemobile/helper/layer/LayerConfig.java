package com.doodlemobile.helper.layer;

import com.doodlemobile.helper.mab.AdUnitSpec;
import com.doodlemobile.helper.mab.AggregatorConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descriptor for a 3-slot mediation layer: layer id, show timeout, floor ladder,
 * aggregator configs and an optional mock configuration.
 *
 * <p>Aggregators are sorted by {@code getPriority()} ascending; index 0 supplies Ad0,
 * index 1 supplies Ad1, index 2 supplies Ad2. Each aggregator's ad units are sorted by
 * floor ascending.
 */
public class LayerConfig {
    private final String layerId;
    private final int showTimeoutSecond;
    private final List<Double> floorLadder;
    private final List<AggregatorConfig> aggregatorConfigs;
    private final MockConfig mockConfig;

    public LayerConfig(
            String layerId,
            int showTimeoutSecond,
            List<Double> floorLadder,
            List<AggregatorConfig> aggregatorConfigs) {
        // Delegates with a null mock configuration, so effectiveFactory falls back to its built-in
        // delays and never fails a load.
        this(layerId, showTimeoutSecond, floorLadder, aggregatorConfigs, null);
    }

    public LayerConfig(
            String layerId,
            int showTimeoutSecond,
            List<Double> floorLadder,
            List<AggregatorConfig> aggregatorConfigs,
            MockConfig mockConfig) {
        this.layerId = layerId;
        this.showTimeoutSecond = showTimeoutSecond;
        this.floorLadder = floorLadder;
        this.aggregatorConfigs = aggregatorConfigs;
        this.mockConfig = mockConfig;
    }

    /**
     * Parses a layer config from JSON.
     *
     * <p>Expected format:
     * <pre>{@code
     * {
     *   "mab_id": "interstitial_layer_xxx",
     *   "floorLadder": [0.5, 1.0, 2.0],
     *   "aggregators": [
     *     {
     *       "id": "max-aggregator",
     *       "platform": "MAX",
     *       "priority": 0,
     *       "cacheExpireSecond": 60,
     *       "loadTimeoutSecond": 10,
     *       "adUnits": [
     *         {"adUnitId": "u1", "floorEcpm": 0.3},
     *         {"adUnitId": "u2", "floorEcpm": 0.8}
     *       ]
     *     },
     *     { ... index 1 ... },
     *     { ... index 2 ... }
     *   ]
     * }
     * }</pre>
     *
     * <p>{@code floorLadder}, {@code showTimeoutSecond} (default 120) and {@code mockConfig}
     * are optional.
     */
    public static LayerConfig fromJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing "mab_id" yields a null layer id; LayerEngine substitutes an empty string
            // for logging and events.
            String layerId = root.optString("mab_id", null);
            int showTimeout = root.optInt("showTimeoutSecond", 120);

            List<Double> floorLadder = new ArrayList<>();
            JSONArray floorArr = root.optJSONArray("floorLadder");
            if (floorArr != null) {
                for (int i = 0; i < floorArr.length(); i++) {
                    floorLadder.add(floorArr.getDouble(i));
                }
            }
            // Sorted ascending regardless of input order, so [2.0, 0.5] becomes [0.5, 2.0] before
            // it reaches the slots.
            floorLadder.sort(Double::compareTo);

            // Required key: its absence throws JSONException, which is rethrown below as
            // IllegalArgumentException.
            JSONArray aggsArr = root.getJSONArray("aggregators");
            List<AggregatorConfig> aggConfigs = new ArrayList<>();
            for (int i = 0; i < aggsArr.length(); i++) {
                JSONObject agg = aggsArr.getJSONObject(i);
                String id = agg.getString("id");
                String platform = agg.getString("platform");
                int priority = agg.getInt("priority");
                double cacheExpireSecond = agg.getDouble("cacheExpireSecond");
                // Boxed so an absent key stays null rather than collapsing to 0.
                Double loadTimeoutSecond = agg.has("loadTimeoutSecond")
                        ? agg.getDouble("loadTimeoutSecond")
                        : null;

                JSONArray adUnitsArr = agg.getJSONArray("adUnits");
                List<AdUnitSpec> adUnits = new ArrayList<>();
                for (int j = 0; j < adUnitsArr.length(); j++) {
                    JSONObject unit = adUnitsArr.getJSONObject(j);
                    String adUnitId = unit.getString("adUnitId");
                    double floorEcpm = unit.getDouble("floorEcpm");
                    // isNull is true both for an absent key and an explicit JSON null, so either
                    // case yields a null slot id.
                    String amazonSlotId = unit.isNull("amazonSlotId")
                            ? null : unit.optString("amazonSlotId");
                    adUnits.add(new AdUnitSpec(adUnitId, floorEcpm, amazonSlotId));
                }
                // LayerEngine relies on this order: slot 0 takes index 0 as the lowest floor, and
                // selectNextAbove scans front to back for the first floor above the reference.
                adUnits.sort((a, b) -> Double.compare(a.getFloorEcpm(), b.getFloorEcpm()));

                // Every aggregator parsed here receives the same fixed values 1.0, null and false
                // for those three arguments; only the listed JSON fields vary.
                aggConfigs.add(new AggregatorConfig(
                        id, layerId, platform, priority,
                        1.0, null,
                        cacheExpireSecond, loadTimeoutSecond, adUnits,
                        false));
            }
            // Priority order decides which aggregator feeds which slot: after sorting, index 0
            // drives Ad0, index 1 Ad1 and index 2 Ad2. Equal priorities keep their JSON order
            // because List.sort is stable.
            aggConfigs.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));

            MockConfig mockConfig = null;
            JSONObject mockJson = root.optJSONObject("mockConfig");
            if (mockJson != null) {
                // Unlike the engine's built-in mock default of 500 ms, an explicit mockConfig
                // without "loadDelaySec" waits 1 second.
                long loadDelaySec = mockJson.optLong("loadDelaySec", 1L);
                long showDelaySec = mockJson.optLong("showDelaySec", 0L);
                Set<String> failAdUnitIds = new HashSet<>();
                JSONArray failArr = mockJson.optJSONArray("failAdUnitIds");
                if (failArr != null) {
                    for (int i = 0; i < failArr.length(); i++) {
                        failAdUnitIds.add(failArr.getString(i));
                    }
                }
                mockConfig = new MockConfig(loadDelaySec, showDelaySec, failAdUnitIds);
            }

            return new LayerConfig(layerId, showTimeout, floorLadder, aggConfigs, mockConfig);
        } catch (JSONException e) {
            // Callers see a single unchecked exception type for any malformed or incomplete JSON.
            throw new IllegalArgumentException("Invalid LayerConfig JSON: " + e.getMessage(), e);
        }
    }

    public List<AggregatorConfig> getAggregatorConfigs() {
        return aggregatorConfigs;
    }

    public List<Double> getFloorLadder() {
        return floorLadder;
    }

    public String getLayerId() {
        return layerId;
    }

    public MockConfig getMockConfig() {
        return mockConfig;
    }

    public int getShowTimeoutSecond() {
        return showTimeoutSecond;
    }

    /**
     * Mock parameters for testing the layer without real SDKs.
     * Used by aggregators whose platform is {@code "MOCK"}.
     */
    public static class MockConfig {
        /** Simulated load delay in seconds. */
        public final long loadDelaySec;
        /** Simulated show duration in seconds. */
        public final long showDelaySec;
        /** Ad unit IDs that should fail at load time. */
        public final Set<String> failAdUnitIds;

        public MockConfig(long loadDelaySec, long showDelaySec, Set<String> failAdUnitIds) {
            this.loadDelaySec = loadDelaySec;
            this.showDelaySec = showDelaySec;
            // The view is read-only, but it wraps the caller's set without copying it.
            this.failAdUnitIds = Collections.unmodifiableSet(failAdUnitIds);
        }

        /** Returns {@code true} if {@code adUnitId} should fail on load. */
        public boolean shouldFail(String adUnitId) {
            return failAdUnitIds.contains(adUnitId);
        }
    }
}
