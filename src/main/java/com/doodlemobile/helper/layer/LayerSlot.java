/*
 * Wraps one ad load in a slot whose state moves EMPTY → LOADING → SUCCESS or FAILED, and from
 * SUCCESS to PLAYED or back to EMPTY on cache expiry. load() creates the ad through the factory
 * and arms a load timeout on the main looper. Whichever comes first of onAdLoaded, onAdLoadFailed
 * or the timeout decides the result, and later arrivals are dropped by the LOADING check. On
 * success the slot resolves its floor once from LayerPriceRegistry and arms a cache-expiry timer,
 * which show() cancels. Load results, expiry and the adapter's display and revenue events are
 * forwarded to the engine.
 */
package com.doodlemobile.helper.layer;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.AdsType;
import com.doodlemobile.helper.mab.AdUnitSpec;
import com.doodlemobile.helper.mab.AggregatorConfig;

import java.util.List;

/**
 * 分层加载的单槽包装。状态机：EMPTY → LOADING → SUCCESS/FAILED → PLAYED。
 *
 * 回调中通过状态检查忽略超时/过期后的迟到回调，过期/超时后及时销毁广告实体。
 */
public class LayerSlot {
    private static final String TAG = "DDLAYER";

    /** 状态机: EMPTY → LOADING → SUCCESS(待播放) / FAILED ; SUCCESS → PLAYED(已播放) / EMPTY(缓存过期) */
    enum State {EMPTY, LOADING, SUCCESS, FAILED, PLAYED}

    private AggregatorConfig aggrConfig;
    private LayerAdBase ad;
    private Runnable cacheExpireRunnable;  // 缓存过期 Runnable（SUCCESS 后启动）
    private final LayerEngine engine;      // 引擎引用，上报各类回调事件

    List<Double> floorLadder;              // 瀑布流梯度 floor 列表，用于计算 filledFloor

    private final Handler handler;
    private Runnable loadTimeoutRunnable;  // 加载超时 Runnable（在 LOADING 启动，SUCCESS/FAILED 取消）
    String loadedAdUnitId;                // 本槽加载的 adUnitId（load 时设置）

    double filledFloor = 0;               // 填充时的实际 floor（由 LayerPriceRegistry.resolveFloor 计算）
    double loadedUnitFloor = 0;           // 加载时 spec.getFloorEcpm()
    AdsType filledAdsType = AdsType.Admob; // 填充时的广告来源（SUCCESS 时设置）

    State state = State.EMPTY;

    final int index;
    final boolean isRewarded;

    /** 该层加载的瀑布 id（方便统计层区分不同网络）。 */
    String aggregatorId;
    /** 该层加载的三方平台 id。 */
    String adPlatform;

    /**
     * @param engine 引擎回调入口，非空。
     */
    LayerSlot(int index, LayerEngine engine, boolean isRewarded) {
        this.index = index;
        this.engine = engine;
        this.isRewarded = isRewarded;
        // Both timers post to the main looper, whichever thread builds the slot, so the timeout
        // and expiry Runnables always run there.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Nulling the reference makes a second call a no-op.
     */
    private void cancelCacheExpiry() {
        if (cacheExpireRunnable != null) {
            handler.removeCallbacks(cacheExpireRunnable);
            cacheExpireRunnable = null;
        }
    }

    /**
     * Nulling ad after destroy makes show() return false from then on and prevents a second
     * destroy().
     */
    private void destroyAd() {
        if (ad != null) {
            ad.destroy();
            ad = null;
        }
    }

    /** 释放当前层的所有资源并重置为 EMPTY。 */
    void clear() {
        // Of the data fields, only filledFloor and floorLadder are reset here; loadedAdUnitId,
        // aggregatorId, adPlatform, loadedUnitFloor and filledAdsType keep their last values until
        // the next load().
        destroyAd();
        // 取消加载超时 Runnable
        if (loadTimeoutRunnable != null) {
            handler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
        // 取消缓存过期 Runnable
        cancelCacheExpiry();
        state = State.EMPTY;
        filledFloor = 0;
        floorLadder = null;
    }

    boolean isEmpty() {
        return state == State.EMPTY;
    }

    boolean isFailed() {
        return state == State.FAILED;
    }

    boolean isLoading() {
        return state == State.LOADING;
    }

    boolean isPlayed() {
        return state == State.PLAYED;
    }

    boolean isSuccess() {
        return state == State.SUCCESS;
    }

    /**
     * 触发本槽加载。
     *
     * @param aggrConfig  本槽对应的瀑布配置（用于读取 loadTimeoutSecond / cacheExpireSecond / adPlatform / aggregatorId）。
     * @param spec        AdUnit 规格（adUnitId + floorEcpm）。
     * @param floorLadder 梯度 floor 列表，加载成功后用于计算 filledFloor。
     * @param factory     适配器工厂，根据 {@code aggrConfig.adPlatform} 与 {@code spec.adUnitId} 创建具体广告。
     */
    void load(AggregatorConfig aggrConfig, AdUnitSpec spec,
              List<Double> floorLadder, LayerAdFactory factory) {
        //setting
        this.aggrConfig = aggrConfig;
        this.aggregatorId = aggrConfig.getAggregatorId();
        this.adPlatform = aggrConfig.getAdPlatform();
        this.loadedAdUnitId = spec.getAdUnitId();
        this.loadedUnitFloor = spec.getFloorEcpm();
        this.floorLadder = floorLadder;
        // State and fields are set before the factory runs, because the factory receives this
        // slot.
        state = State.LOADING;

        //initialize
        this.ad = factory.create(aggrConfig.getAdPlatform(), spec.getAdUnitId(), this);
        // A null ad fails the slot at once with ERROR_NO_AD, and no timeout is armed.
        if (ad == null) {
            Log.d(TAG, "slot[" + index + "] factory returned null for platform=" + aggrConfig.getAdPlatform());
            state = State.FAILED;
            engine.onSlotLoadFailed(this, LayerEngine.ERROR_NO_AD);
            return;
        }
        // 未配置超时时默认 60 秒
        double loadTimeoutSecond = aggrConfig.getLoadTimeoutSecond() != null ? aggrConfig.getLoadTimeoutSecond() : 60.0;
        // The timeout fires only if the slot is still LOADING, so it does nothing once a load
        // callback has won. It destroys the ad so the adapter cannot call back again.
        loadTimeoutRunnable = () -> {
            if (state == State.LOADING) {
                Log.d(TAG, "slot[" + index + "] load timeout");
                state = State.FAILED;
                destroyAd();
                engine.onSlotLoadFailed(this, LayerEngine.ERROR_TIMEOUT);
            }
        };
        // Example: a timeout of 2.5 s gives 2500 ms, and an unset timeout gives 60000 ms; any
        // fraction of a millisecond is cut off by the cast.
        handler.postDelayed(loadTimeoutRunnable, (long) (1000 * loadTimeoutSecond));

        Log.d(TAG, "slot[" + index + "] load adUnitId=" + spec.getAdUnitId() +
                " floor=" + spec.getFloorEcpm() + " timeout=" + loadTimeoutSecond + "s");
        // The timer is armed before ad.load(), so an adapter that reports at once still finds a
        // timer to cancel.
        ad.load();
    }

    public void onAdDisplayed(AdsType adsType) {
        engine.onSlotDisplayed(this, adsType);
    }

    public void onAdFailedToDisplay(AdsType adsType, int errorCode) {
        Log.d(TAG, "slot[" + index + "] failedToDisplay code=" + errorCode);
        engine.onSlotFailedToDisplay(this, adsType, errorCode);
    }

    /**
     * This sets PLAYED with no state check, whatever the slot was in.
     */
    public void onAdHidden(AdsType adsType, boolean isSkipped) {
        // 广告关闭：标记为已播放并通知引擎
        state = State.PLAYED;
        Log.d(TAG, "slot[" + index + "] hidden skipped=" + isSkipped);
        engine.onSlotHidden(this, adsType, isSkipped);
    }

    public void onAdLoadFailed(int errorCode) {
        // 如果当前状态不是 LOADING（可能已被超时处理为 FAILED），直接忽略
        if (state != State.LOADING) return;

        // The timer must be removed here, or it would later find a non-LOADING state and quietly
        // do nothing while still holding a reference.
        handler.removeCallbacks(loadTimeoutRunnable);
        loadTimeoutRunnable = null;

        state = State.FAILED;
        Log.d(TAG, "slot[" + index + "] load failed code=" + errorCode);
        // 上报广告槽失败了
        engine.onSlotLoadFailed(this, errorCode);
    }

    public void onAdLoaded(AdsType adsType) {
        // 如果当前状态不是 LOADING（可能已超时），直接忽略
        if (state != State.LOADING) {
            return;
        }

        handler.removeCallbacks(loadTimeoutRunnable);
        loadTimeoutRunnable = null;

        // Example for resolveFloor with ladder [0.5, 1.0, 2.0]: probe 1.5 gives 1.0, probe 0.3
        // gives 0.5 (no floor below it, so the first), and no probe gives 2.0. The probe is
        // consumed, so it is not reused by another slot.
        state = State.SUCCESS;
        filledAdsType = adsType;

        // SUCCESS 时立即从分层价格中间件消费一次实际 floor。
        // 查询来源优先级：本层 adUnitId 专属探针（registry）> 全局 activeProbeEcpm > 梯度兜底。
        filledFloor = LayerPriceRegistry.resolveFloor(isRewarded, loadedAdUnitId, floorLadder);

        // 启动缓存过期计时器
        cacheExpireRunnable = () -> {
            // Expiry acts only while the slot is still SUCCESS. It returns the slot to EMPTY, not
            // FAILED, and destroys the ad.
            if (state == State.SUCCESS) {
                Log.d(TAG, "slot[" + index + "] cache expired floor=" + filledFloor);
                state = State.EMPTY;
                destroyAd();
                // 上报缓存过期
                engine.onSlotCacheExpired(this);
            }
        };
        // Example: a cacheExpireSecond of 1.5 gives 1500 ms.
        handler.postDelayed(cacheExpireRunnable, (long) (aggrConfig.getCacheExpireSecond() * 1000.0));

        Log.d(TAG, "slot[" + index + "] loaded floor=" + filledFloor);
        // 回调给引擎瀑布继续下一层级
        engine.onSlotLoaded(this, adsType);
    }

    public void onAdRevenuePaid(AdsType adsType, double revenue, String currency,
                                String adId, String network) {
        // 收益回调直接透传给引擎
        engine.onSlotRevenuePaid(this, adsType, revenue, currency, adId, network);
    }

    public void onAdShowed(AdsType adsType) {
        engine.onSlotShowed(this, adsType);
    }

    /**
     * 播放本槽广告。仅在 SUCCESS 且广告实体存在时取消缓存过期并调用底层 {@link LayerAdBase#show()}。
     *
     * @return 底层 show() 的结果；槽未就绪或广告实体为空时返回 false
     */
    boolean show() {
        // show() leaves the state at SUCCESS. The slot becomes PLAYED only when the adapter calls
        // onAdHidden.
        if (state != State.SUCCESS || ad == null) return false;
        cancelCacheExpiry();
        return ad.show();
    }


}
