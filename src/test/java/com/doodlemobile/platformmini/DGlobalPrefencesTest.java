/*
 * Checks that DGlobalPrefences keeps its values across a fresh construction and tracks a daily
 * bonus streak from times given in seconds. It also checks that its time-zone helpers use the
 * default zone's raw offset. Each test starts from the construction in the @Before method, so the
 * first-open flag is read after exactly one launch.
 */
package com.doodlemobile.platformmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DGlobalPrefencesTest {

    /**
     * One day in seconds (86400), because the bonus methods take second timestamps.
     */
    private static final long DAY = 24 * 60 * 60;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void construct() {
        new DGlobalPrefences(app);
    }

    @Test
    public void firstOpenIsTrueOnlyOnTheFirstLaunch() {
        assertTrue(DGlobalPrefences.isFirstOpen());
        new DGlobalPrefences(app);
        assertFalse(DGlobalPrefences.isFirstOpen());
    }

    @Test
    public void valuesSurviveANewConstruction() {
        DGlobalPrefences.setAppVersionCode(12);
        DGlobalPrefences.setAppVersionName("1.2");
        DGlobalPrefences.setMoreGamesCacheTime(99);
        DGlobalPrefences.setMoreGamesReload(true);
        DGlobalPrefences.setMoreGamesUpdateTime("noon");
        DGlobalPrefences.setConsumOrderId("order");
        DGlobalPrefences.setFullScreenShowTimes("site", 3);
        DGlobalPrefences.setPermission_WRITE_EXTERNAL_STORAGE(true);

        new DGlobalPrefences(app);
        assertEquals(12, DGlobalPrefences.getAppVersionCode());
        assertEquals("1.2", DGlobalPrefences.getAppVersionName());
        assertEquals(99, DGlobalPrefences.getMoreGamesCacheTime());
        assertTrue(DGlobalPrefences.getMoreGamesReload());
        assertEquals("noon", DGlobalPrefences.getMoreGamesUpdateTime());
        assertEquals("order", DGlobalPrefences.getConsumOrderId());
        assertEquals(3, DGlobalPrefences.getFullScreenShowTimes("site"));
        assertTrue(DGlobalPrefences.getPermission_WRITE_EXTERNAL_STORAGE());
    }

    @Test
    public void bonusStreakCountsDaysRestartsAfterAGapAndWrapsAtSeven() {
        // 8,640,005 seconds is five seconds into day 100, so adding one hour stays on the same
        // day.
        long start = 100 * DAY + 5;
        // A negative time is answered with -1.
        assertEquals(-1, DGlobalPrefences.GetBonusDayCount(-1));
        assertEquals(0, DGlobalPrefences.GetBonusDayCount(start));
        DGlobalPrefences.SetBonusDay(start);
        // The bonus was already claimed earlier that day, so -1 is returned.
        assertEquals(-1, DGlobalPrefences.GetBonusDayCount(start + 3600));

        for (int day = 1; day <= 7; day++) {
            // Consecutive days count 1 to 6, and day seven gives 7 % 7 = 0, wrapping the streak.
            assertEquals(day % 7, DGlobalPrefences.GetBonusDayCount(start + day * DAY));
            DGlobalPrefences.SetBonusDay(start + day * DAY);
        }
        new DGlobalPrefences(app);
        // Read after a new construction, the count of seven claims shows it was stored, not only
        // held in memory.
        assertEquals(7, DGlobalPrefences.GetBonusAlreadyGet());

        // The last claim was on day seven, so day nine leaves a one-day gap and the streak
        // restarts at 0.
        assertEquals(0, DGlobalPrefences.GetBonusDayCount(start + 9 * DAY));
        DGlobalPrefences.SetBonusDay(start + 9 * DAY);
        // Claiming after the gap also resets the stored claim count.
        assertEquals(0, DGlobalPrefences.GetBonusAlreadyGet());
        assertEquals(1, DGlobalPrefences.GetBonusDayCount(start + 10 * DAY));
    }

    @Test
    public void timeZoneHelpersUseTheRawOffset() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            // The 5.5-hour offset gives 5, so the hour value drops the half hour.
            assertEquals(5, DGlobalPrefences.GetTimeZone());
            assertEquals(19800, DGlobalPrefences.GetTimeZoneOffsetSecond());
            assertEquals(19800000, DGlobalPrefences.GetTimeZoneOffsetMills());
        } finally {
            // The default zone is shared by the whole JVM, so it is restored for later tests.
            TimeZone.setDefault(saved);
        }
    }
}
