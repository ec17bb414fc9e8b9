/*
 * Parses layer and MAB configs from JSON strings and checks what fromJson sorts, keeps and fills
 * in. The strings use single quotes, which the parser accepts. LayerConfig sorts its floor ladder
 * ascending, its aggregators by priority and each aggregator's units by floorEcpm, while MabConfig
 * keeps units in file order. Malformed JSON, missing required fields or a layer-type file given to
 * MabConfig raise IllegalArgumentException.
 */
package com.doodlemobile.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.doodlemobile.helper.layer.LayerConfig;
import com.doodlemobile.helper.mab.AdUnitSpec;
import com.doodlemobile.helper.mab.AggregatorConfig;
import com.doodlemobile.helper.mab.MabConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigJsonTest {

    /**
     * Joins an aggregator's unit ids with single spaces, for example "x1 x2".
     */
    private static String unitIds(AggregatorConfig aggregator) {
        StringBuilder ids = new StringBuilder();
        for (AdUnitSpec unit : aggregator.getAdUnitIds()) ids.append(unit.getAdUnitId()).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void layerConfigSortsFloorsAggregatorsAndUnitsAndFillsDefaults() {
        LayerConfig config = LayerConfig.fromJson("{'mab_id':'L','floorLadder':[2.0,0.5,1.0],'aggregators':["
                + "{'id':'x','platform':'MAX','priority':2,'cacheExpireSecond':60,'adUnits':["
                + "{'adUnitId':'x2','floorEcpm':0.9},{'adUnitId':'x1','floorEcpm':0.2,'amazonSlotId':'s'}]},"
                + "{'id':'y','platform':'MOCK','priority':0,'cacheExpireSecond':30,'loadTimeoutSecond':5,"
                + "'adUnits':[{'adUnitId':'y1','floorEcpm':0.1}]}],"
                + "'mockConfig':{'failAdUnitIds':['y1']}}");

        assertEquals("L", config.getLayerId());
        // showTimeoutSecond is absent from the JSON, so 120 comes from the default.
        assertEquals(120, config.getShowTimeoutSecond());
        // The ladder is given as [2.0, 0.5, 1.0] and comes back ascending.
        assertEquals(List.of(0.5, 1.0, 2.0), config.getFloorLadder());
        // Aggregator y is listed second but has priority 0, so it sorts first.
        AggregatorConfig y = config.getAggregatorConfigs().get(0);
        AggregatorConfig x = config.getAggregatorConfigs().get(1);
        assertEquals("y", y.getAggregatorId());
        assertEquals(5.0, y.getLoadTimeoutSecond(), 0);
        // The aggregator inherits the top-level mab_id.
        assertEquals("L", y.getMabId());
        // The JSON lists x2 (0.9) before x1 (0.2); sorting by floorEcpm gives x1 x2, and
        // amazonSlotId stays with its unit.
        assertEquals("x1 x2", unitIds(x));
        assertEquals("s", x.getAdUnitIds().get(0).getAdAmazonSlotId());
        assertNull(x.getAdUnitIds().get(1).getAdAmazonSlotId());
        // An absent loadTimeoutSecond stays null rather than taking a default.
        assertNull(x.getLoadTimeoutSecond());
        // The mockConfig sets only failAdUnitIds, so loadDelaySec falls back to 1 and showDelaySec
        // to 0.
        assertEquals(1L, config.getMockConfig().loadDelaySec);
        assertEquals(0L, config.getMockConfig().showDelaySec);
        assertTrue(config.getMockConfig().shouldFail("y1"));
        assertFalse(config.getMockConfig().shouldFail("x1"));
    }

    @Test
    public void mabConfigKeepsUnitOrderAndFillsDefaults() {
        MabConfig config = MabConfig.fromJson("{'mab_id':'M','showTimeoutSecond':30,'aggregators':["
                + "{'id':'a','platform':'MAX','priority':1,'raiseRate':1.2,'cacheExpireSecond':60,'adUnits':["
                + "{'adUnitId':'u2','floorEcpm':0.9,'amazonSlotId':null},"
                + "{'adUnitId':'u1','floorEcpm':0.1,'amazonSlotId':'s1'}]}]}");

        assertEquals("M", config.getMabId());
        assertEquals(30, config.getShowTimeoutSecond());
        AggregatorConfig a = config.getAggregatorConfigs().get(0);
        // The floors are 0.9 then 0.1, yet the order is kept as written.
        assertEquals("u2 u1", unitIds(a));
        // An explicit JSON null amazonSlotId reads as null.
        assertNull(a.getAdUnitIds().get(0).getAdAmazonSlotId());
        assertEquals("s1", a.getAdUnitIds().get(1).getAdAmazonSlotId());
        assertEquals(1.2, a.getRaiseRate(), 0);
        // An absent selfRaiseRate stays null, and an absent deferRetryUntilShown reads as false.
        assertNull(a.getSelfRaiseRate());
        assertNull(a.getLoadTimeoutSecond());
        assertFalse(a.isDeferRetryUntilShown());
    }

    @Test
    public void badConfigsThrowIllegalArgument() {
        assertThrows(IllegalArgumentException.class, () -> LayerConfig.fromJson("{not json"));
        // A layer config with no aggregators is rejected.
        assertThrows(IllegalArgumentException.class, () -> LayerConfig.fromJson("{'mab_id':'L'}"));
        assertThrows(IllegalArgumentException.class, () -> MabConfig.fromJson("{not json"));
        // No mab_id and no aggregators.
        assertThrows(IllegalArgumentException.class, () -> MabConfig.fromJson("{'showTimeoutSecond':30}"));
        // A file typed as layer is refused by MabConfig.
        assertThrows(IllegalArgumentException.class, () -> MabConfig.fromJson(
                "{'type':'layer','showTimeoutSecond':30,'aggregators':[]}"));
        // Everything is present except mab_id, so mab_id is required.
        assertThrows(IllegalArgumentException.class, () -> MabConfig.fromJson("{'showTimeoutSecond':30,"
                + "'aggregators':[{'id':'a','platform':'MAX','priority':1,'raiseRate':1.2,"
                + "'cacheExpireSecond':60,'adUnits':[{'adUnitId':'u1','floorEcpm':0.1}]}]}"));
    }
}
