package com.doodlemobile.helper.layer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.AdsType;
import com.doodlemobile.helper.DoodleAdsListener;
import com.doodlemobile.helper.DoodleBiListener;
import com.doodlemobile.helper.mab.AdFormat;
import com.doodlemobile.helper.mab.AdUnitSpec;
import com.doodlemobile.helper.mab.AggregatorConfig;

import java.util.List;

/**
 * 3-slot mediation layer engine. The state machine tracks 3 slots (Ad0, Ad1, Ad2).
 *
 * <p>Ad0 loads first; once a slot succeeds, the next slot loads a unit whose floor is
 * above the predecessor's fill floor. {@link #show()} prefers the highest-index
 * successful slot. When the chain can no longer progress, all slots are reset and
 * loading restarts from Ad0.
 *
 * <p>Show timeout: when {@link #show()} is called, a configurable timer starts.
 * If neither {@link #onSlotDisplayed}, {@link #onSlotFailedToDisplay} nor
 * {@link #onSlotHidden} fires within the timeout, the show is reported as failed
 * with {@link #ERROR_TIMEOUT}.
 *
 * <p>Callbacks are forwarded to the optional {@link LayerEventListener}.
 */
public class LayerEngine {

    private static final String TAG = "DDLAYER";

    /** Internal error code reported when the show timeout or a slot's load timeout fires. */
    public static final int ERROR_TIMEOUT = -11101;

    /** Internal error code for a missing ad. */
    public static final int ERROR_NO_AD = -11102;

    /** Observer interface for per-layer lifecycle events. */
    public interface LayerEventListener {
        void onAdLoadSuccess(String layerIdentifier, String aggregatorType, String adPlatform,
                             String adUnitId, double loadFloor, double unitFloor);
        void onAdLoadFailed(String layerIdentifier, String aggregatorType, String adPlatform,
                            String adUnitId, double unitFloor, int errorCode);
        void onAdShowSuccess(String layerIdentifier, String aggregatorType, String adPlatform, String adUnitId,
                             double showFloor, double belongToFloor, boolean isEarlyShow);
        void onAdShowFailed(String layerIdentifier, String aggregatorType, String adPlatform, String adUnitId,
                            int errorCode, boolean isEarlyShow);
        void onAdClose(String layerIdentifier, String aggregatorType, String adPlatform, String adUnitId,
                       boolean skipped, double showFloor, double belongToFloor, boolean isEarlyShow);
        void onAdPaid(String layerIdentifier, String aggregatorType, String adPlatform, String adUnitId,
                      double revenue, double showFloor, boolean isEarlyShow);
    }
    private final AdFormat adFormat;

    private final LayerConfig config;
    private final LayerAdFactory factory;
    private final DoodleAdsListener delegate;
    private final DoodleBiListener biListener;
    private final Handler handler;
    private final String layerId;

    private LayerEventListener eventListener;

    private final LayerSlot[] slots = new LayerSlot[3];

    /** Set {@code true} immediately in {@link #show()}. Cleared in close/failed callbacks. */
    private boolean isShowing = false;

    /** Set in {@link #show()}: {@code true} if a slot with a higher index was still loading at show time. */
    private boolean isEarlyShow = false;

    private LayerSlot showingSlot;
    private Runnable showTimeoutRunnable;

    public LayerEngine(AdFormat adFormat, LayerConfig config, LayerAdFactory factory,
                       DoodleAdsListener delegate, DoodleBiListener biListener) {
        // Slots are hard-wired to indices 0..2, so fewer than three aggregators would fail on the
        // first load of a higher slot; extra aggregators beyond three are never used.
        if (config.getAggregatorConfigs().size() < 3) {
            throw new IllegalArgumentException(
                    "LayerConfig requires at least 3 aggregators (Ad0/Ad1/Ad2)");
        }
        this.adFormat = adFormat;
        this.config = config;
        this.layerId = config.getLayerId() != null ? config.getLayerId() : "";
        this.factory = factory;
        this.delegate = delegate;
        this.biListener = biListener;
        // All timers and posted reconciles run on the main thread, which is what lets the state
        // fields go without synchronization.
        this.handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 3; i++) {
            slots[i] = new LayerSlot(i, this, adFormat == AdFormat.Rewarded);
        }
        Log.d(TAG,"layerId=" + this.layerId + " created");
    }

    /** Cancels the show timeout and clears all slots. No callbacks fired. */
    public void destroy() {
        Log.d(TAG,"layerId=" + layerId + " [destroy]");
        cancelShowTimeout();
        // Drops the restart that fullReset may have posted, and any posted reconcile.
        handler.removeCallbacksAndMessages(null);
        for (LayerSlot slot : slots) slot.clear();
        // The registry is keyed only by format, so destroying one layer clears the shared entries
        // for every layer of the same format.
        LayerPriceRegistry.clear(adFormat == AdFormat.Rewarded);
        isShowing = false;
        showingSlot = null;
    }

    public boolean isAdReady() {
        // An ad that is already on screen counts as not ready, even while other slots hold a
        // SUCCESS.
        if (isShowing) return false;
        for (LayerSlot s : slots) if (s.isSuccess()) return true;
        return false;
    }

    /**
     * Starts loading: slot 0 begins loading immediately.
     *
     * <p>Calling this when any slot is not empty is ignored (logged as already active).
     */
    public void load() {
        // Any non-empty slot, including FAILED or PLAYED, blocks a new load; only a fully empty
        // engine can start the chain here.
        if (anyActive()) {
            Log.d(TAG,"layerId=" + layerId + " [load] already active, ignored");
            return;
        }
        Log.d(TAG,"layerId=" + layerId + " [load] start");
        loadSlot(0);
    }

    void onSlotCacheExpired(LayerSlot slot) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [cacheExpired] slot[" + slot.index + "]");
        reconcile();
    }

    void onSlotDisplayed(LayerSlot slot, AdsType type) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotDisplayed] slot[" + slot.index
                + "] adsType=" + type + " floor=" + slot.filledFloor);
        cancelShowTimeout();
        if (adFormat == AdFormat.Rewarded && delegate != null) {
            delegate.onVideoShowStart(type);
        }
        if (eventListener != null) {
            eventListener.onAdShowSuccess(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId,
                    slot.filledFloor, slot.loadedUnitFloor, isEarlyShow);
        }
    }

    void onSlotFailedToDisplay(LayerSlot slot, AdsType type, int errorCode) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotFailedToDisplay] slot[" + slot.index
                + "] adsType=" + type + " floor=" + slot.filledFloor + " code=" + errorCode);
        cancelShowTimeout();
        isShowing = false;
        showingSlot = null;
        if (adFormat == AdFormat.Rewarded && delegate != null) {
            delegate.onVideoAdsShowedFailed(type);
        }
        if (eventListener != null) {
            eventListener.onAdShowFailed(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId,
                    errorCode, isEarlyShow);
        }
        // Clear failed slot so reconcile() doesn't mistake it for SUCCESS.
        slots[slot.index] = newSlot(slot.index);
        reconcile();
    }

    void onSlotHidden(LayerSlot slot, AdsType type, boolean skipped) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotHidden] slot[" + slot.index
                + "] adsType=" + type + " floor=" + slot.filledFloor + " skipped=" + skipped);
        cancelShowTimeout();
        isShowing = false;
        showingSlot = null;
        if (adFormat == AdFormat.Rewarded) {
            if (skipped) {
                if (delegate != null) delegate.onVideoAdsSkipped(type);
            } else {
                if (delegate != null) delegate.onVideoAdsClosed(type);
            }
        } else {
            if (delegate != null) delegate.onInterstitialAdClosed();
        }
        if (eventListener != null) {
            eventListener.onAdClose(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId, skipped,
                    slot.filledFloor, slot.loadedUnitFloor, isEarlyShow);
        }
        // isShowing was cleared above, so reconcile can now pick the next step, for example
        // reloading a PLAYED slot.
        reconcile();
    }

    void onSlotLoadFailed(LayerSlot slot, int errorCode) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotLoadFailed] slot[" + slot.index + "] code=" + errorCode);
        if (adFormat == AdFormat.Rewarded) {
            if (delegate != null) delegate.onVideoAdLoadError(slot.filledAdsType, errorCode);
        } else {
            if (delegate != null) delegate.onInterstitialAdLoadError(slot.filledAdsType, errorCode);
        }
        if (eventListener != null) {
            eventListener.onAdLoadFailed(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId,
                    slot.loadedUnitFloor, errorCode);
        }
        // A failed slot stays FAILED rather than empty, so reconcile sees it and decides between
        // keeping slot 0 and a full reset.
        reconcile();
    }

    void onSlotLoaded(LayerSlot slot, AdsType type) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotLoaded] slot[" + slot.index
                + "] floor=" + slot.filledFloor);
        if (adFormat == AdFormat.Rewarded) {
            if (delegate != null) delegate.onVideoAdsReady(type);
        } else {
            if (delegate != null) delegate.onInterstitialAdLoaded();
        }
        if (eventListener != null) {
            eventListener.onAdLoadSuccess(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId,
                    slot.filledFloor, slot.loadedUnitFloor);
        }
        reconcile();
    }

    /**
     * @param revenue impression revenue in USD; reported as ecpm ({@code revenue * 1000}) to the event listener
     */
    void onSlotRevenuePaid(LayerSlot slot, AdsType type, double revenue, String extra,
                           String adId, String network) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotRevenuePaid] slot[" + slot.index
                + "] adsType=" + type + " floor=" + slot.filledFloor
                + " ecpm=" + (revenue * 1000.0) + " adId=" + adId + " network=" + network);
        if (adFormat == AdFormat.Rewarded) {
            // Delegates get raw revenue cast to float, while the event listener gets revenue *
            // 1000; for example, 0.002 USD becomes an ecpm of 2.0.
            if (delegate != null) delegate.onVideoAdsEcpm(type, (float) revenue, "", "USD", adId, network);
            if (biListener != null) biListener.onVideoAdsEcpm(type, (float) revenue, "", "USD", adId, network);
        } else {
            if (delegate != null) delegate.onInterstitialAdEcpm(type, (float) revenue, "", "USD", adId, network);
            if (biListener != null) biListener.onInterstitialAdEcpm(type, (float) revenue, "", "USD", adId, network);
        }
        if (eventListener != null) {
            eventListener.onAdPaid(layerId, slot.aggregatorId, slot.adPlatform, slot.loadedAdUnitId,
                    revenue * 1000.0, slot.filledFloor, isEarlyShow);
        }
    }

    void onSlotShowed(LayerSlot slot, AdsType type) {
        if (!isCurrent(slot)) return;
        Log.d(TAG,"layerId=" + layerId + " [slotShowed] slot[" + slot.index
                + "] adsType=" + type + " floor=" + slot.filledFloor);
        if (adFormat == AdFormat.Rewarded) {
            if (delegate != null) delegate.onVideoAdsShowed(type);
            if (biListener != null) biListener.onVideoAdsShowed(type);
        } else {
            if (delegate != null) delegate.onInterstitialAdShowed(type);
            if (biListener != null) biListener.onInterstitialAdShowed(type);
        }
    }

    /**
     * Cancels the show timeout, clears all slots and restarts loading from slot 0
     * after a short delay.
     */
    public void reloadAll() {
        Log.d(TAG,"layerId=" + layerId + " [reloadAll]");
        cancelShowTimeout();
        isShowing = false;
        showingSlot = null;
        fullReset();
    }

    /**
     * Attaches a per-layer lifecycle listener. Set to {@code null} to detach.
     */
    public void setEventListener(LayerEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Tries to show a successfully loaded slot, starting from slot 2 down to slot 0.
     *
     * @return {@code true} if a show was dispatched asynchronously.
     */
    public boolean show() {
        if (isShowing) {
            Log.d(TAG,"layerId=" + layerId + " [show] already showing");
            return false;
        }
        // The scan runs from the highest slot down because higher slots load units above their
        // predecessor's fill floor, so the first SUCCESS found is expected to pay most.
        for (int i = 2; i >= 0; i--) {
            LayerSlot slot = slots[i];
            if (slot.isSuccess()) {
                if (slot.show()) {
                    isShowing = true;
                    // Recorded per show and reused in all later events for this impression, until
                    // the next successful show overwrites it.
                    isEarlyShow = anyLoadingAbove(i);
                    showingSlot = slot;
                    startShowTimeout(slot);
                    Log.d(TAG,"layerId=" + layerId + " [show] slot["
                            + i + "] floor=" + slot.filledFloor + " isEarly=" + isEarlyShow);
                    return true;
                }
            }
        }
        Log.d(TAG,"layerId=" + layerId + " [show] no available slot");
        return false;
    }

    // ------------------------------------------------------------------
    // Internal state helpers
    // ------------------------------------------------------------------

    private boolean anyActive() {
        for (LayerSlot s : slots) {
            if (!s.isEmpty()) return true;
        }
        return false;
    }

    private boolean anyLoading() {
        for (LayerSlot s : slots) {
            if (s.isLoading()) return true;
        }
        return false;
    }

    /** True if any slot with index > {@code index} is still actively loading. */
    private boolean anyLoadingAbove(int index) {
        for (int i = index + 1; i < slots.length; i++) {
            if (slots[i].isLoading()) return true;
        }
        return false;
    }

    /** Ignores callbacks from slots that are no longer the active slot for their index. */
    private boolean isCurrent(LayerSlot slot) {
        // Every replaced slot keeps its old index, so this identity check filters out callbacks
        // from instances that were cleared or superseded.
        return slot == slots[slot.index];
    }

    // ------------------------------------------------------------------
    // Loading scheduler
    // ------------------------------------------------------------------

    /** Loads the slot at {@code index}, using the fill floor of the predecessor as the trigger. */
    private void loadSlot(int index) {
        // Slot 0 ignores the reference value; for higher slots an unfilled predecessor contributes
        // whatever its filledFloor holds.
        loadSlot(index, index > 0 ? slots[index - 1].filledFloor : 0);
    }

    /**
     * Selects the earliest unit whose floor &gt; {@code refFloor} (or the top if none qualifies)
     * from {@code index}'s aggregator's adUnitIds list, and creates a new slot to start loading.
     * Invalidates any previous slot at this index first.
     *
     * <p>Slot 2 duplicate prevention: if slot 1 is non-empty and slot 2 would pick the same
     * ad unit as slot 1, slot 2 is marked {@code FAILED} immediately and {@link #reconcile()}
     * is posted.
     */
    private void loadSlot(int index, double refFloor) {
        AggregatorConfig aggConfig = config.getAggregatorConfigs().get(index);

        if(index == 0){
            // Slot 0: always the lowest-floor unit (no predecessor to compare).
            List<AdUnitSpec> units = aggConfig.getAdUnitIds();
            // Throws if the aggregator has no ad units; the list is assumed non-empty.
            AdUnitSpec unit = units.get(0);
            Log.d(TAG,"layerId=" + layerId + " [loadSlot0] adUnitId=" + unit.getAdUnitId());
            slots[0] = newSlot(0);
            slots[0].load(aggConfig, unit,
                    config.getFloorLadder(),
                    effectiveFactory(aggConfig, unit));
        }else {
            // Example: units with floors 0.3, 0.8 and 1.5 and refFloor 0.8 give 1.5; with refFloor
            // 2.0 the 1.5 unit is still chosen.
            AdUnitSpec unit = selectNextAbove(aggConfig.getAdUnitIds(), refFloor);

            // Slot 2: block selecting the same unit as slot 1.
            if (index == 2 && !slots[1].isEmpty()
                    && unit.getAdUnitId().equals(slots[1].loadedAdUnitId)) {
                Log.d(TAG,"layerId=" + layerId + " [loadSlot2] adUnitId=" + unit.getAdUnitId()
                        + " same as s1, mark FAILED");
                slots[2] = newSlot(2);
                // Posted rather than called directly, because loadSlot can itself run from inside
                // reconcile and a direct call would recurse.
                slots[2].state = LayerSlot.State.FAILED;
                handler.post(this::reconcile);
                return;
            }
            Log.d(TAG,"layerId=" + layerId + " [loadSlot" + index + "] floor=" + unit.getFloorEcpm() + " refFloor=" + refFloor);
            slots[index] = newSlot(index);
            slots[index].load(aggConfig, unit,
                    config.getFloorLadder(),
                    effectiveFactory(aggConfig, unit));
        }

    }

    /**
     * Clears the current slot at {@code index} (if any) and returns a fresh, empty one.
     */
    private LayerSlot newSlot(int index) {
        // Clearing the old instance before replacing it, so its SDK ad is released; its callbacks
        // are already dropped by isCurrent once it is replaced.
        if (slots[index] != null) slots[index].clear();
        return new LayerSlot(index, this,adFormat == AdFormat.Rewarded);
    }

    // ------------------------------------------------------------------
    // Reconcile
    // ------------------------------------------------------------------

    /**
     * Replaces all slots with empty ones, clears the price registry and
     * starts slot 0 again after a one-second delay, unless a slot is active by then.
     */
    private void fullReset() {
        Log.d(TAG,"layerId=" + layerId + " [fullReset]");
        for (int i = 0; i < slots.length; i++) {
            slots[i] = newSlot(i);
        }
        LayerPriceRegistry.clear(adFormat == AdFormat.Rewarded);
        // The delay keeps a failing chain from reloading in a tight loop; destroy removes it, and a
        // chain that load() started in the meantime is kept.
        handler.postDelayed(() -> { if (!anyActive()) loadSlot(0); }, 1000);
    }

    /**
     * Decides the next step once no slot is loading and nothing is showing.
     * Checks s2 first, then s1, then s0: a SUCCESS slot is kept, a PLAYED slot is
     * reloaded, and when the chain cannot progress everything is reset.
     */
    private void reconcile() {
        // Decisions wait until every slot has settled, so a slot is never reloaded while another
        // is still mid-load.
        if (anyLoading()) {
            return;
        }
        if (isShowing) {
            return;
        }

        LayerSlot s0 = slots[0];
        LayerSlot s1 = slots[1];
        LayerSlot s2 = slots[2];
        Log.d(TAG,"layerId=" + layerId + " [reconcile]"
                + " s0=" + s0.state
                + " s1=" + s1.state
                + " s2=" + s2.state);

        if (!s2.isEmpty()) {
            if (s2.isSuccess()) return;          // s2 ready — keep it
            if (s2.isPlayed()) {
                // s2 was shown — reload it above its own fill floor.
                loadSlot(2, s2.filledFloor);
                return;
            }
            if (!s1.isEmpty()) {
                if (s1.isSuccess()) return;      // Ad1 ready — keep it
                if (s1.isPlayed()) {
                    // Ad1 shown: drop Ad2 and reload Ad1.
                    slots[2] = newSlot(2);
                    // Slot 1 restarts from s0's fill floor, since the s2 result depended on the
                    // played s1.
                    loadSlot(1);                 // refFloor = s0.filledFloor
                    return;
                }
                if (s1.isFailed()) {
                    reconcileSlot0();
                    return;
                }
            }
            reconcileSlot0(); // fall back to slot 0
            return;
        }

        // s2 EMPTY
        if (!s1.isEmpty()) {
            if (s1.isSuccess()) {
                // s1 succeeded — start s2 above s1's fill floor.
                loadSlot(2);
                return;
            }
            if (s1.isPlayed()) {
                // s1 was shown — reload it from its predecessor's fill floor.
                loadSlot(1);
                return;
            }
            if (s1.isFailed()) {reconcileSlot0(); return;} // s0 may still be ready
            // The remaining case is s1 neither empty, loading, successful, played nor failed;
            // nothing is started for it here.
            return;                             // otherwise wait
        }

        // s1 EMPTY
        if (!s0.isEmpty()) {
            if (s0.isSuccess()) {
                loadSlot(1);    // s1 triggered by s0's fill floor
                return;
            }
            // Slot 0 cannot reload on its own, so a played or failed slot 0 restarts the whole
            // chain after the reset delay.
            if (s0.isPlayed() || s0.isFailed()) {
                fullReset();
                return;
            }
            // otherwise wait
            return;
        }

        // s0 EMPTY — start chain
        loadSlot(0);
    }

    /** Keeps a SUCCESS slot 0; otherwise resets all slots. */
    private void reconcileSlot0() {
        LayerSlot s0 = slots[0];
        if (s0.isSuccess()) return;
        fullReset();
    }

    /**
     * From a sorted adUnitIds list, returns the entry with the smallest
     * {@code floorEcpm} strictly greater than {@code refFloor}.
     * If none qualifies, returns the last entry (largest floor).
     */
    private static AdUnitSpec selectNextAbove(List<AdUnitSpec> units, double refFloor) {
        for (AdUnitSpec u : units) {
            if (u.getFloorEcpm() > refFloor) return u;
        }
        // refFloor is above every unit — use the highest-floor unit.
        return units.get(units.size() - 1);
    }

    // ------------------------------------------------------------------
    // Timeout
    // ------------------------------------------------------------------

    /**
     * Arms a timer for the duration of {@link LayerConfig#getShowTimeoutSecond()}.
     * If the slot is still showing when the timer expires, it is reported as a
     * display failure with {@link #ERROR_TIMEOUT}.
     */
    private void startShowTimeout(LayerSlot slot) {
        showTimeoutRunnable = () -> {
            // Only the slot this timer was armed for can time out, so a later show is never failed
            // by an earlier timer.
            if (isShowing && showingSlot == slot) {
                Log.d(TAG,"layerId=" + layerId + " [showTimeout] fired");
                showTimeoutRunnable = null;
                // shown callback timed out — report as display failure and reset state.
                onSlotFailedToDisplay(slot, slot.filledAdsType, ERROR_TIMEOUT);
            }
        };
        // The multiplication is done in long, so a large timeout in seconds does not overflow int
        // milliseconds; 120 seconds gives 120000 ms.
        handler.postDelayed(showTimeoutRunnable, config.getShowTimeoutSecond() * 1000L);
    }

    private void cancelShowTimeout() {
        if (showTimeoutRunnable != null) {
            handler.removeCallbacks(showTimeoutRunnable);
            showTimeoutRunnable = null;
        }
    }

    // ------------------------------------------------------------------
    // Factory selection
    // ------------------------------------------------------------------

    /**
     * Returns the factory to use for {@code unit} inside {@code agg}. MOCK-tagged aggregators
     * get a factory that creates mock ads using {@code unit.getFloorEcpm()} as the price.
     * Other aggregators use {@link #factory}.
     */
    private LayerAdFactory effectiveFactory(AggregatorConfig agg, AdUnitSpec unit) {
        if (!"MOCK".equals(agg.getAdPlatform())) return factory;
        double unitFloorEcpm = unit.getFloorEcpm();
        // Mock ads get a null activity when there is no delegate.
        Activity activity = (delegate != null) ? delegate.getActivity() : null;

        // Use LayerConfig.mockConfig if available, else defaults.
        LayerConfig.MockConfig mc = config.getMockConfig();
        // Without mockConfig, loads wait 500 ms and shows are immediate; with it, the seconds are
        // converted to milliseconds, for example 2 seconds becomes 2000 ms.
        final long loadDelay = mc != null ? mc.loadDelaySec * 1000L : 500;
        final long showDelay = mc != null ? mc.showDelaySec * 1000L : 0;
        final boolean failLoad = mc != null && mc.shouldFail(unit.getAdUnitId());

        // Values are captured when the slot loads, so later changes to the mock configuration do
        // not affect a load already in flight.
        return (adPlatform, adUnitId, slot) -> MockLayerAdFactory.createForEngine(
                adUnitId, slot, unitFloorEcpm, loadDelay, showDelay, failLoad, activity);
    }
}
