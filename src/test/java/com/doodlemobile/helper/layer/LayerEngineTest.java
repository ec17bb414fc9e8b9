/*
 * Exercises LayerEngine's three-slot chain with an interstitial engine, a recording
 * DoodleAdsListener and a recording LayerEventListener. Each config maps aggregators to slots 0, 1
 * and 2 by priority, with a 1 s load timeout, a 1 s show timeout and the ladder 0.5/1.0/2.0. Ads
 * come from MockLayerAdFactory, which delays, probes or fails by unit, or from silent, whose ads
 * load at once or never and never answer a show. Time moves only through idle.
 */
package com.doodlemobile.helper.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.doodlemobile.helper.AdsType;
import com.doodlemobile.helper.DoodleAdsListener;
import com.doodlemobile.helper.Recording;
import com.doodlemobile.helper.mab.AdFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LayerEngineTest {

    /**
     * Slot floors: slot 0 holds a0 (0.3), slot 1 holds 0.3/0.6/1.2, and slot 2 holds 0.4/2.5.
     */
    private static final String AGG0 = agg("ADMOB", 0, 1800, unit("a0", 0.3));
    private static final String AGG1 = agg("ADMOB", 1, 1800,
            unit("b_min", 0.3) + "," + unit("b_low", 0.6) + "," + unit("b_high", 1.2));
    private static final String AGG2 = agg("ADMOB", 2, 1800, unit("c_low", 0.4) + "," + unit("c_high", 2.5));

    /** The listener's calls and the event listener's events. */
    private final List<String> calls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();

    @Before
    public void clearRegistry() {
        LayerPriceRegistry.clear(false);
    }

    private static String unit(String id, double floor) {
        return "{'adUnitId':'" + id + "','floorEcpm':" + floor + "}";
    }

    /**
     * The id is "agg" plus the priority, and every aggregator gets a 1 s load timeout.
     */
    private static String agg(String platform, int priority, int cacheExpireSecond, String units) {
        return "{'id':'agg" + priority + "','platform':'" + platform + "','priority':" + priority
                + ",'cacheExpireSecond':" + cacheExpireSecond + ",'loadTimeoutSecond':1,'adUnits':[" + units + "]}";
    }

    /**
     * A non-empty extra must end with a comma, since it is spliced in just before "aggregators".
     */
    private static LayerConfig config(String extra, String... aggregators) {
        return LayerConfig.fromJson("{'mab_id':'t','showTimeoutSecond':1,'floorLadder':[0.5,1.0,2.0],"
                + extra + "'aggregators':[" + String.join(",", aggregators) + "]}");
    }

    /**
     * With a null answer, the recorded listener's getActivity and getContext return null.
     */
    private LayerEngine engine(LayerConfig config, LayerAdFactory factory) {
        LayerEngine engine = new LayerEngine(AdFormat.Interstitial, config, factory,
                Recording.of(DoodleAdsListener.class, calls, null), null);
        engine.setEventListener(Recording.of(LayerEngine.LayerEventListener.class, events, null));
        return engine;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Ads that load at once, or never, and answer no show. */
    private static LayerAdFactory silent(boolean answersLoad) {
        // When answersLoad is true, load reports success synchronously inside load(), so all three
        // slots fill during engine.load().
        return (adPlatform, adUnitId, slot) -> new LayerAdBase() {
            @Override
            public AdsType getAdsType() {
                return AdsType.Admob;
            }

            @Override
            public void load() {
                if (answersLoad) slot.onAdLoaded(AdsType.Admob);
            }

            @Override
            public boolean isLoaded() {
                return answersLoad;
            }

            // Claims the show was dispatched but never reports shown or closed, so only the show
            // timeout ends it.
            @Override
            public boolean show() {
                return true;
            }

            @Override
            public void destroy() {
            }
        };
    }

    private long count(String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    @Test
    public void higherSlotsLoadUnitsAboveTheFloorBeforeThem() {
        // Each load takes 100 ms and slots load one after another, so idle(300) covers all three.
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2),
                new MockLayerAdFactory(false).withLoadDelay(100).withProbe("a0", 0.8));
        engine.load();
        idle(300);

        assertEquals(List.of(
                // The probe 0.8 fills slot 0 at 0.5, so slot 1 takes the first unit above it.
                "onAdLoadSuccess[t, agg0, ADMOB, a0, 0.5, 0.3]",
                // No probe: the top of the ladder, above every unit of slot 2 but its last.
                "onAdLoadSuccess[t, agg1, ADMOB, b_low, 2.0, 0.6]",
                "onAdLoadSuccess[t, agg2, ADMOB, c_high, 2.0, 2.5]"), events);
        // One loaded callback arrives per slot.
        assertEquals(3, calls.stream().filter("onInterstitialAdLoaded"::equals).count());
        assertTrue(engine.isAdReady());
    }

    @Test
    public void showWhileAHigherSlotLoadsIsAnEarlyShow() {
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2), new MockLayerAdFactory(false));
        engine.load();
        // At 500 ms only slot 0 holds an ad, so the show is taken from it.
        idle(500);
        assertTrue(engine.show());
        idle(0);

        // The last field, true, marks a show made while a higher slot was still loading.
        assertEquals("onAdShowSuccess[t, agg0, ADMOB, a0, 2.0, 0.3, true]", events.get(events.size() - 1));
        assertTrue(calls.contains("onInterstitialAdShowed[Admob]"));
    }

    @Test
    public void failingUnitOfSlot1KeepsSlot0AndFailingSlot0ResetsTheChain() {
        // With the MOCK platform and no factory, the mockConfig decides: loads answer at once and
        // b_low fails.
        LayerEngine keeps = engine(config("'mockConfig':{'loadDelaySec':0,'failAdUnitIds':['b_low']},",
                agg("MOCK", 0, 1800, unit("a0", 0.3)), agg("MOCK", 1, 1800, unit("b_low", 0.6)),
                agg("MOCK", 2, 1800, unit("c_low", 0.4))), null);
        keeps.load();
        idle(5000);
        assertEquals(List.of("onAdLoadSuccess[t, agg0, MOCK, a0, 0.5, 0.3]",
                "onAdLoadFailed[t, agg1, MOCK, b_low, 0.6, -1]"), events);
        // Slot 0's ad still counts as ready.
        assertTrue(keeps.isAdReady());

        calls.clear();
        LayerEngine resets = engine(config("", AGG0, AGG1, AGG2), new MockLayerAdFactory(false).withFailLoad("a0"));
        resets.load();
        // Slot 0 failing reports a load error to the listener within 500 ms.
        idle(500);
        assertEquals(List.of("onInterstitialAdLoadError[Admob, -1]"), calls);
        // By 2 s a second listener call appears, as the chain starts over from slot 0.
        idle(1500);
        assertEquals(2, calls.size());
    }

    @Test
    public void loadWithoutAnswerTimesOut() {
        // The ads never answer a load, so slot 0 waits out its 1 s load timeout.
        engine(config("", AGG0, AGG1, AGG2), silent(false)).load();
        idle(1000);

        // Only slot 0 tried: the higher slots never start after it times out.
        assertEquals(List.of("onInterstitialAdLoadError[Admob, -11101]"), calls);
        assertEquals(List.of("onAdLoadFailed[t, agg0, ADMOB, a0, 0.3, -11101]"), events);
    }

    @Test
    public void showTakesTheHighestSlotAndTimesOutWithoutAnswer() {
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2), silent(true));
        engine.load();
        // silent(true) filled all slots during load, so show takes slot 2's c_high.
        assertTrue(engine.show());
        // Not ready during the show, since the shown slot is emptied.
        idle(999);
        assertFalse(engine.isAdReady());
        // The 1000th millisecond hits the 1 s show timeout.
        idle(1);

        // Events 0 to 2 are the load successes; the show fails with false for a normal show.
        assertEquals("onAdShowFailed[t, agg2, ADMOB, c_high, " + LayerEngine.ERROR_TIMEOUT + ", false]", events.get(3));
        // The failed slot reloads right away.
        assertEquals("onAdLoadSuccess[t, agg2, ADMOB, c_high, 2.0, 2.5]", events.get(4));
        assertTrue(engine.isAdReady());
    }

    @Test
    public void expiredCacheEmptiesTheSlotAndLoadsItAgain() {
        // Slot 2's ad expires after one second.
        LayerEngine engine = engine(config("", AGG0, AGG1, agg("ADMOB", 2, 1, unit("c_high", 2.5))), silent(true));
        engine.load();
        idle(999);
        assertEquals(3, count("onAdLoadSuccess"));
        // At exactly 1000 ms the slot 2 ad expires and loads again, giving the fourth success.
        idle(1);

        assertEquals(4, count("onAdLoadSuccess"));
        assertEquals("onAdLoadSuccess[t, agg2, ADMOB, c_high, 2.0, 2.5]", events.get(3));
    }

    @Test
    public void slot2IsFailedWhenItWouldTakeSlot1sUnit() {
        // Slots 1 and 2 list only the same unit b.
        LayerEngine engine = engine(config("", AGG0, agg("ADMOB", 1, 1800, unit("b", 1.2)),
                agg("ADMOB", 2, 1800, unit("b", 1.2))), silent(true));
        engine.load();
        idle(0);

        // Slot 2 is not loaded, leaving two successes.
        assertEquals(2, count("onAdLoadSuccess"));
        assertTrue(engine.show());
        idle(1000);
        // Slot 1 is the highest filled slot; its unanswered show times out after one second.
        assertEquals("onAdShowFailed[t, agg1, ADMOB, b, -11101, false]", events.get(2));
    }

    @Test
    public void reloadAllRestartsFromSlot0AfterASecond() {
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2), silent(true));
        engine.load();
        // reloadAll empties every slot and schedules a restart from slot 0.
        engine.reloadAll();
        assertFalse(engine.isAdReady());
        idle(999);
        assertEquals(3, count("onAdLoadSuccess"));
        // The restart runs at 1000 ms and refills all three slots, giving 3 + 3 = 6 successes.
        idle(1);

        assertEquals(6, count("onAdLoadSuccess"));
        assertTrue(engine.isAdReady());
    }

    @Test
    public void loadWithinTheSecondAfterReloadAllIsNotLoadedAgain() {
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2), silent(true));
        engine.load();
        engine.reloadAll();
        // This load falls inside the pending second and adds nothing: six successes, not nine.
        engine.load();
        idle(5000);

        assertEquals(6, count("onAdLoadSuccess"));
    }

    @Test
    public void destroyDropsThePendingRestart() {
        LayerEngine engine = engine(config("", AGG0, AGG1, AGG2), silent(true));
        engine.load();
        engine.reloadAll();
        calls.clear();
        events.clear();
        // destroy drops the restart reloadAll scheduled, so five seconds bring no calls or events.
        engine.destroy();
        idle(5000);

        assertEquals(List.of(), calls);
        assertEquals(List.of(), events);
        assertFalse(engine.isAdReady());
    }

    @Test
    public void fewerThanThreeAggregatorsAreRefused() {
        // The LayerEngine constructor refuses a config with only two aggregators.
        assertThrows(IllegalArgumentException.class, () -> engine(config("", AGG0, AGG1), silent(true)));
    }
}
