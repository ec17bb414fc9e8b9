package com.doodlemobile.helper.layer;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 梯度取价的"实际 eCPM"中间件。
 *
 * 两个状态持有者：
 *   - registry：按 adUnitId 记录的探针 eCPM（由 recordProbeHit 写入）
 *   - activeProbeEcpm：全局探针 eCPM，-1 表示无（由 recordActiveProbeHit 写入）
 *
 * onAdLoaded → resolveFloor：优先 adUnitId 精确匹配（取出即移除），
 * 未命中再 fallback 到 activeProbeEcpm（取出即清空），据此在梯度中选出本层 floor。
 */
public class LayerPriceRegistry {
    // ─── 全局状态 ───

    /** 按 adUnitId 注册的探针 eCPM */
    private static final ConcurrentHashMap<String, Double> rewardedProbeByUnitId =
            new ConcurrentHashMap<>();
    /**
     * Interstitial probes live in a separate map so a rewarded probe is never consumed by an
     * interstitial slot, and the other way round.
     */
    private static final ConcurrentHashMap<String, Double> interProbeByUnitId =
            new ConcurrentHashMap<>();

    /**
     * 全局 activeProbeEcpm（最多一个，-1 表示无）。adUnitId 在 registry 中未命中时作为 fallback，
     * 被读取一次后即清空。
     */
    private static volatile double activeRewardedProbeEcpm = -1d;
    private static volatile double activeInterProbeEcpm = -1d;

    private LayerPriceRegistry() {
    }

    /** 清空 registry 与全局 activeProbeEcpm。 */
    public static void clear(boolean isRewarded) {
        mapFor(isRewarded).clear();
        if (isRewarded) {
            activeRewardedProbeEcpm = -1d;
        } else {
            activeInterProbeEcpm = -1d;
        }
    }

    /** 返回当前 isRewarded 对应的 registry。 */
    private static ConcurrentHashMap<String, Double> mapFor(boolean isRewarded) {
        return isRewarded ? rewardedProbeByUnitId : interProbeByUnitId;
    }

    /** 把 "$0.03" / "0.03" / "3" 统一解析为 eCPM 浮点数。 */
    public static double parseProbeParameter(String probeParameter) {
        // Every character except digits and dots is stripped, so "$0.03" becomes "0.03". A string
        // with two dots such as "1.2.3" still survives this step, and parseDouble then throws
        // NumberFormatException.
        String cleaned = probeParameter.replaceAll("[^0-9.]", "");
        if (TextUtils.isEmpty(cleaned)) {
            throw new NumberFormatException("no numeric value in: " + probeParameter);
        }
        return Double.parseDouble(cleaned);
    }

    /** 更新全局 activeProbeEcpm。 */
    public static void recordActiveProbeHit(boolean isRewarded, double ecpm) {
        if (isRewarded) {
            activeRewardedProbeEcpm = ecpm;
        } else {
            activeInterProbeEcpm = ecpm;
        }
    }

    /** 写入 registry（任意 P 都写），供 onAdLoaded 优先精确匹配。 */
    public static void recordProbeHit(boolean isRewarded, String adUnitId, double ecpm) {
        // A later hit for the same adUnitId overwrites the earlier one, so only the newest probe
        // is kept until resolveFloor removes it.
        mapFor(isRewarded).put(adUnitId, ecpm);
    }

    /**
     * 根据已加载成功的广告的 adUnitId + floorLadder 计算该层的"实际应取 floor"。
     *
     * 查询来源优先级：
     *   1. 本层 adUnitId 专属探针（registry，取出即移除）
     *   2. 全局 activeProbeEcpm（≥ 0 时有效，取出即清空）
     *
     * 梯度取值规则：
     *   - 有探针 P → 取 floorLadder 中最后一个小于 P 的 floor；没有小于 P 的档则取第一档
     *   - 无探针信息 → 取梯度最后一档
     *   - 梯度为空 → 0
     */
    public static double resolveFloor(boolean isRewarded,
                                      String adUnitId,
                                      List<Double> floorLadder) {
        ConcurrentHashMap<String, Double> map = mapFor(isRewarded);
        // remove rather than get, so each per-unit probe is used by exactly one load.
        Double effective = map.remove(adUnitId);

        if (effective == null) {
            // 消费后立刻清全局条目，防止该 P 被复用给多个 slot
            double fallback;
            if (isRewarded) {
                fallback = activeRewardedProbeEcpm;
                activeRewardedProbeEcpm = -1d;
            } else {
                fallback = activeInterProbeEcpm;
                activeInterProbeEcpm = -1d;
            }
            // A negative value means no probe, so a recorded ecpm below 0 is treated as absent.
            if (fallback >= 0) {
                effective = fallback;
            }
        }

        if (effective == null || floorLadder.isEmpty()) {
            // With no probe the highest-indexed ladder entry is used. Example: ladder [1.0, 2.0,
            // 3.0] gives 3.0.
            return floorLadder.isEmpty() ? 0d : floorLadder.get(floorLadder.size() - 1);
        }

        // 找 floorLadder 中最后一个小于 P 的 floor
        double best = floorLadder.get(0);
        for (double floor : floorLadder) {
            if (floor < effective) {
                best = floor;
            }
        }
        return best;
    }
}
