/*
 * Supplies fake ads so the layer engine's waterfall can be run without third-party SDKs. create()
 * returns an inner MockLayerAd that reads the factory's delays, failure set, probe map and
 * activity when its methods run, so with* calls still affect ads created earlier. On a successful
 * load, the fake records a probe as the global active probe in LayerPriceRegistry before calling
 * slot.onAdLoaded, so the slot's resolveFloor consumes it. show() posts the showed and displayed
 * callbacks and, given an activity, a dialog whose buttons end the ad through onAdHidden.
 * createForEngine builds a similar ad whose probe comes from the slot's ladder instead of the map.
 */
package com.doodlemobile.helper.layer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.doodlemobile.helper.AdsType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 测试用的 Mock {@link LayerAdFactory}。方便不接三方 SDK 就能验证瀑布流程。
 *
 * {@link #create(String, String, LayerSlot)} 创建的 {@link MockLayerAd} 直接持有 slot 引用并回调加载/播放结果，
 * 工厂本身只做参数记录与默认值。
 *
 * 可配置行为：
 *   - {@link #withLoadDelay(long)}：加载延迟
 *   - {@link #withShowDelay(long)}：播放回调延迟
 *   - {@link #withProbe(String, double)}：按 adUnitId 配置加载成功时写入的探针 P 值
 *   - {@link #withFailLoad(String)}：把某 adUnitId 配置为必然加载失败（验证瀑布下滑逻辑用）
 */
public class MockLayerAdFactory implements LayerAdFactory {
    private static final String TAG = "DDLAYER_MOCK";

    /** 是否激励广告，决定探针写入哪一类 activeProbeEcpm。 */
    private final boolean isRewarded;
    /** 模拟加载耗时（毫秒），默认 500。 */
    private long loadDelayMs = 500;
    /** 播放时延迟毫秒，默认 0（瞬时回调）。 */
    private long showDelayMs = 0;
    /** 要故意加载失败的 adUnitId 集合。 */
    private final Set<String> failAdUnitIds = new HashSet<>();
    /** 加载成功时作为全局探针写入的 P 值。 */
    private final Map<String, Double> probeEcpmByAdUnitId = new HashMap<>();
    /**
     * This stays null with the single-argument constructor, and then show() opens no dialog.
     */
    private Activity activity;

    public MockLayerAdFactory(boolean isRewarded) {
        this.isRewarded = isRewarded;
    }

    public MockLayerAdFactory(boolean isRewarded, Activity activity) {
        this.isRewarded = isRewarded;
        this.activity = activity;
    }

    /**
     * adPlatform is ignored; every mock reports AdsType.Admob.
     */
    @Override
    public LayerAdBase create(String adPlatform, String adUnitId, LayerSlot slot) {
        return new MockLayerAd(adUnitId, slot);
    }

    /**
     * 工厂方法：为引擎创建 mock 广告。
     *
     * @param adUnitId       模拟的 adUnitId（显示到弹窗里）
     * @param slot           通知加载结果的 slot 实例
     * @param unitFloorEcpm  本层 floor 底线；取 slot 梯度中第一个高于它的 floor 作为自动探针 P
     * @param loadDelayMs    加载延迟（毫秒）
     * @param showDelayMs    播放回调延迟（毫秒）
     * @param shouldFail     强制本槽加载失败
     * @param activity       用于弹窗的 Activity，为 null 时不弹窗
     */
    static LayerAdBase createForEngine(String adUnitId, LayerSlot slot, double unitFloorEcpm,
                                       long loadDelayMs, long showDelayMs, boolean shouldFail,
                                       Activity activity) {
        // 自动探针：取梯度中第一个高于本层底线的 floor
        Double autoProbe = null;
        // Example: with ladder [0.5, 1.0, 2.0] and unitFloor 1.0, the test is strict, so 1.0 is
        // skipped and the probe is 2.0; resolveFloor then picks 1.0, the last floor below it. If
        // unitFloor is at or above every floor, no probe is recorded, and resolveFloor uses
        // whatever registry or global probe exists, or the ladder's last entry.
        if (slot.floorLadder != null) {
            for (Double f : slot.floorLadder) {
                if (f > unitFloorEcpm) {
                    autoProbe = f;
                    break;
                }
            }
        }
        final Double probeEcpm = autoProbe;

        // This static method takes the ad type from the slot, not from any factory instance.
        final boolean isRewarded = slot.isRewarded;
        return new LayerAdBase() {
            private final Handler h = new Handler(Looper.getMainLooper());
            private boolean loaded = false;

            @Override
            public AdsType getAdsType() {
                return AdsType.Admob;
            }

            @Override
            public void load() {
                Log.d(TAG, "mock[engine] load adUnitId=" + adUnitId
                        + " unitFloor=" + unitFloorEcpm
                        + " fail=" + shouldFail);
                h.postDelayed(() -> {
                    if (shouldFail) {
                        slot.onAdLoadFailed(-1);
                        return;
                    }
                    // The probe must be recorded before onAdLoaded, because the slot consumes it
                    // right away inside that call.
                    if (probeEcpm != null) {
                        LayerPriceRegistry.recordActiveProbeHit(isRewarded, probeEcpm);
                    }
                    loaded = true;
                    slot.onAdLoaded(AdsType.Admob);
                }, loadDelayMs);
            }

            @Override
            public boolean isLoaded() {
                return loaded;
            }

            @Override
            public boolean show() {
                // Clearing loaded limits each load to one show; a second show() returns false.
                if (!loaded) return false;
                loaded = false;
                h.postDelayed(() -> {
                    slot.onAdShowed(AdsType.Admob);
                    slot.onAdDisplayed(AdsType.Admob);
                    if (activity != null) {
                        // filledFloor is read when the delayed Runnable runs, not when show() is
                        // called.
                        showDialog(activity, adUnitId, slot.filledFloor, slot);
                    }
                }, showDelayMs);
                return true;
            }

            @Override
            public void destroy() {
                loaded = false;
                // Removing every pending message means that, once the slot destroys the ad (for
                // example on load timeout), neither the load nor the show Runnable calls back.
                h.removeCallbacksAndMessages(null);
            }
        };
    }

    /** 弹窗：显示 adUnitId + slot filledFloor，确定按钮关闭（完整观看），取消按钮关闭（跳过）。 */
    private static void showDialog(Activity activity, String adUnitId, double filledFloor, LayerSlot slot) {
        // If the activity is finishing or destroyed, no dialog appears and onAdHidden is never
        // called, so the slot stays SUCCESS.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The dialog cannot be cancelled, so only its two buttons close it: the positive one
            // reports skipped=false and the negative one skipped=true.
            new AlertDialog.Builder(activity)
                    .setTitle("Mock Ad")
                    .setMessage("adUnitId: " + adUnitId + "\nfilledFloor: " + filledFloor)
                    .setPositiveButton("关闭（完整观看）", (d, i) -> slot.onAdHidden(AdsType.Admob, false))
                    .setNegativeButton("关闭（跳过）", (d, i) -> slot.onAdHidden(AdsType.Admob, true))
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The set is checked when an ad's load() is called, so the setting applies to ads already
     * created.
     */
    public MockLayerAdFactory withFailLoad(String adUnitId) {
        failAdUnitIds.add(adUnitId);
        return this;
    }

    public MockLayerAdFactory withLoadDelay(long loadDelayMs) {
        this.loadDelayMs = loadDelayMs;
        return this;
    }

    /**
     * The value goes to the global active probe, not the per-unit registry. A repeated call for
     * the same adUnitId replaces the earlier value.
     */
    public MockLayerAdFactory withProbe(String adUnitId, double ecpm) {
        probeEcpmByAdUnitId.put(adUnitId, ecpm);
        return this;
    }

    public MockLayerAdFactory withShowDelay(long showDelayMs) {
        this.showDelayMs = showDelayMs;
        return this;
    }

    // ─── Mock LayerAdBase 实现 ───

    private class MockLayerAd implements LayerAdBase {
        private final String adUnitId;
        private final LayerSlot slot;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean loaded = false;

        MockLayerAd(String adUnitId, LayerSlot slot) {
            this.adUnitId = adUnitId;
            this.slot = slot;
        }

        @Override
        public AdsType getAdsType() {
            return AdsType.Admob;
        }

        @Override
        public void load() {
            // Failure is sampled when load() is called; withFailLoad during the delay does not
            // change this load.
            boolean willFail = failAdUnitIds.contains(adUnitId);
            Log.d(TAG, "mock load adUnitId=" + adUnitId
                    + " delay=" + loadDelayMs + "ms fail=" + willFail);
            handler.postDelayed(() -> {
                if (willFail) {
                    slot.onAdLoadFailed(-1);
                    return;
                }
                // The probe map is read only after the delay, so a withProbe made during the delay
                // is still used.
                Double probeP = probeEcpmByAdUnitId.get(adUnitId);
                if (probeP != null) {
                    Log.d(TAG, "mock probe adUnitId=" + adUnitId + " ecpm=" + probeP);
                    LayerPriceRegistry.recordActiveProbeHit(isRewarded, probeP);
                }
                loaded = true;
                Log.d(TAG, "mock loaded adUnitId=" + adUnitId);
                slot.onAdLoaded(AdsType.Admob);
            }, loadDelayMs);
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public boolean show() {
            // As in the engine variant, one load allows one show.
            if (!loaded) return false;
            loaded = false;
            handler.postDelayed(() -> {
                slot.onAdShowed(AdsType.Admob);
                slot.onAdDisplayed(AdsType.Admob);
                if (activity != null) {
                    showDialog(activity, adUnitId, slot.filledFloor, slot);
                }
            }, showDelayMs);
            return true;
        }

        @Override
        public void destroy() {
            // This cancels any pending load or show Runnable, so a destroyed mock stays silent.
            loaded = false;
            handler.removeCallbacksAndMessages(null);
        }
    }
}
