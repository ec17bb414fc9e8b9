/*
 * Holds one auction setup: a mab id, the aggregator list and a show timeout in seconds. fromJson
 * builds it from JSON, copies the top-level mab_id into each AggregatorConfig, and turns any
 * JSONException into an IllegalArgumentException.
 */
package com.doodlemobile.helper.mab;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MabConfig {
    private final String mabId;
    private final List<AggregatorConfig> aggregatorConfigs;
    private final int showTimeoutSecond;

    public MabConfig(String mabId, List<AggregatorConfig> aggregatorConfigs, int showTimeoutSecond) {
        this.mabId = mabId;
        this.aggregatorConfigs = aggregatorConfigs;
        this.showTimeoutSecond = showTimeoutSecond;
    }

    public MabConfig(List<AggregatorConfig> aggregatorConfigs) {
        // Without a timeout argument, the timeout is 120 seconds and mabId is null.
        this(null, aggregatorConfigs, 120);
    }

    public MabConfig(List<AggregatorConfig> aggregatorConfigs, int showTimeoutSecond) {
        this(null, aggregatorConfigs, showTimeoutSecond);
    }

    public static MabConfig fromJson(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            // Configs whose type is layer are rejected before any other parsing.
            if ("layer".equals(obj.optString("type"))) {
                throw new IllegalArgumentException("use LayerConfig.fromJson() for type=layer configs");
            }

            // optString with a null fallback yields null when mab_id is absent.
            String mabId = obj.optString("mab_id", null);
            // This key is required; getInt throws when it is missing, which ends in the
            // IllegalArgumentException below.
            int showTimeout = obj.getInt("showTimeoutSecond");

            JSONArray aggregatorsArray = obj.getJSONArray("aggregators");
            List<AggregatorConfig> aggregators = new ArrayList<>();

            for (int i = 0; i < aggregatorsArray.length(); i++) {
                JSONObject a = aggregatorsArray.getJSONObject(i);
                String aggId = a.getString("id");
                String platform = a.getString("platform");
                int priority = a.getInt("priority");
                double raiseRate = a.getDouble("raiseRate");
                // Only the key's presence is tested here. Absent keys become null, so
                // selfRaiseRate falls back to raiseRate and the load timeout falls back to 60
                // seconds.
                Double selfRaiseRate = a.has("selfRaiseRate") ? a.getDouble("selfRaiseRate") : null;
                double cacheExpire = a.getDouble("cacheExpireSecond");
                Double loadTimeout = a.has("loadTimeoutSecond") ? a.getDouble("loadTimeoutSecond") : null;
                // Defaults to false when the key is absent.
                boolean deferRetryUntilShown = a.optBoolean("deferRetryUntilShown", false);

                JSONArray adUnitsArray = a.getJSONArray("adUnits");
                // Units are kept in JSON order, the order selectAdUnitSpec scans them in.
                List<AdUnitSpec> adUnits = new ArrayList<>();

                for (int j = 0; j < adUnitsArray.length(); j++) {
                    JSONObject u = adUnitsArray.getJSONObject(j);
                    String adUnitId = u.getString("adUnitId");
                    double floorEcpm = u.getDouble("floorEcpm");
                    String amazonSlotId = null;
                    // Every ad unit must have the amazonSlotId key, but an explicit JSON null is
                    // accepted and stored as null.
                    if (u.has("amazonSlotId")) {
                        amazonSlotId = u.isNull("amazonSlotId") ? null : u.getString("amazonSlotId");
                    } else {
                        throw new JSONException("missing amazonSlotId in adUnit");
                    }
                    adUnits.add(new AdUnitSpec(adUnitId, floorEcpm, amazonSlotId));
                }

                aggregators.add(new AggregatorConfig(aggId, mabId, platform, priority, raiseRate, selfRaiseRate, cacheExpire, loadTimeout, adUnits, deferRetryUntilShown));
            }

            return new MabConfig(mabId, aggregators, showTimeout);
        } catch (JSONException e) {
            // Wrapping keeps the message and the cause, so callers handle one exception type for
            // malformed input.
            throw new IllegalArgumentException("Invalid MabConfig JSON: " + e.getMessage(), e);
        }
    }

    public List<AggregatorConfig> getAggregatorConfigs() {
        return aggregatorConfigs;
    }

    public String getMabId() {
        return mabId;
    }

    public int getShowTimeoutSecond() {
        return showTimeoutSecond;
    }
}
