/*
 * Runs a sequential auction over ad aggregators. Candidates are queued in priority order,
 * requestNext starts at most one loading bidder at a time, and a successful load moves that bidder
 * into the winners list, from which callers peek or poll the highest filled eCPM. The shared state
 * is the single in-flight bidder, the candidate queue and the winners list, and the owner keeps
 * them in step by forwarding bidder outcomes to onBidderLoaded, onBidderLoadFailed and
 * onBidderCacheExpired. After a show, onShown replaces the queue with a self-raise bid priced from
 * the shown ad. Each new bidder copies the engine when it is built, so setEngine must come before
 * requestNext.
 */
package com.doodlemobile.helper.mab;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MabAuctioneer {

    private static final String TAG = "MAB";

    private MabEngine engine;
    private final BidderFactory bidderFactory;
    /**
     * The one bidder currently loading, or null; requestNext refuses to start another while it is
     * set.
     */
    private MabBidder bidding;
    /**
     * FIFO of pending bids; the priority order survives because refillCandidatesQueue adds bids in
     * sorted order.
     */
    private final Queue<AggregatorBid> candidatesQueue;
    private final List<MabBidder> winners;
    private final RetryGate retryGate;
    private final List<AggregatorConfig> priorityAggregators;

    /**
     * A queued request: the aggregator, whether to use its self-raise rate, and an optional base
     * price that replaces the best winner eCPM when set.
     */
    private static final class AggregatorBid {
        final AggregatorConfig config;
        final boolean useSelfRaise;
        final Double floor;

        AggregatorBid(AggregatorConfig config, boolean useSelfRaise, Double floor) {
            this.config = config;
            this.useSelfRaise = useSelfRaise;
            this.floor = floor;
        }
    }

    public MabAuctioneer(List<AggregatorConfig> priorityAggregators, BidderFactory bidderFactory) {
        this.bidderFactory = bidderFactory;
        this.candidatesQueue = new LinkedList<>();
        this.winners = new ArrayList<>();
        this.retryGate = new RetryGate();
        this.priorityAggregators = new ArrayList<>(priorityAggregators);
        // Collections.sort is stable, so aggregators with equal priority keep their configured
        // order.
        Collections.sort(this.priorityAggregators, new Comparator<AggregatorConfig>() {
            @Override
            public int compare(AggregatorConfig a1, AggregatorConfig a2) {
                return Integer.compare(a1.getPriority(), a2.getPriority());
            }
        });
    }

    private void addCandidate(AggregatorBid bid) {
        String aggId = bid.config.getAggregatorId();
        // 已在 winners 中的 aggregator 不重新加入
        if (containsWinner(aggId)) {
            return;
        }
        // 当前正在 loading 的 aggregator 不加入
        if (bidding != null && bidding.getAggregatorId().equals(aggId)) {
            return;
        }
        // 已存在于候选队列中则跳过
        if (containsCandidate(aggId)) {
            return;
        }
        // This check runs after the duplicate filters, so a bid rejected as a duplicate does not
        // use up the aggregator's retry. The retry is marked as soon as the bid is queued, whether
        // or not its load later succeeds.
        if (isDeferRetryUntilShown(bid.config)) {
            if (!retryGate.canRetry(aggId)) {
                return;
            }
            retryGate.markRetryUsed(aggId);
        }
        candidatesQueue.add(bid);
    }

    private boolean containsCandidate(String aggregatorId) {
        for (AggregatorBid c : candidatesQueue) {
            if (c.config.getAggregatorId().equals(aggregatorId)) return true;
        }
        return false;
    }

    private boolean containsWinner(String aggregatorId) {
        for (MabBidder w : winners) {
            if (w.getAggregatorId().equals(aggregatorId)) return true;
        }
        return false;
    }

    /**
     * Prevents two live bidders on the same ad unit. It counts the loading bidder and every entry
     * in winners, including entries that are no longer filled.
     */
    private boolean isAdUnitInUse(String adUnitId) {
        if (bidding != null && adUnitId.equals(bidding.getAdUnitSpec().getAdUnitId())) return true;
        for (MabBidder w : winners) {
            if (adUnitId.equals(w.getAdUnitSpec().getAdUnitId())) return true;
        }
        return false;
    }

    private boolean isDeferRetryUntilShown(AggregatorConfig config) {
        return config.isDeferRetryUntilShown();
    }

    /** 释放所有 bidding / winner / candidate */
    public void destroy() {
        // Unlike reset, this leaves the queue empty, so nothing is requested again until
        // refillCandidatesQueue or onShown adds bids.
        if (bidding != null) {
            bidding.destroy();
            bidding = null;
        }
        for (MabBidder w : winners) {
            w.destroy();
        }
        winners.clear();
        candidatesQueue.clear();
    }

    /** 当前胜者中最高 ecpm，仅 isFilled 的 bidder 参与比较 */
    public double getMaxRevenue() {
        // Returns 0 when no winner is filled. The next target price is then zero, and
        // selectAdUnitSpec picks the first unit whose floor is at least zero.
        double result = 0.0;
        for (MabBidder w : winners) {
            if (w.isFilled() && w.getEcpm() > result) {
                result = w.getEcpm();
            }
        }
        return result;
    }

    public void onBidderCacheExpired(MabBidder b) {
        // Removes by equals, so a bidder that is not in winners, such as the one still loading, is
        // left alone.
        winners.remove(b);
    }

    public void onBidderLoadFailed(MabBidder b) {
        if (bidding == null) return;
        // Matches by id so that late results from a bidder that is no longer in flight are
        // ignored.
        if (bidding.getId() == b.getId()) {
            bidding = null;
        }
    }

    public void onBidderLoaded(MabBidder b) {
        if (bidding == null) return;
        if (bidding.getId() == b.getId()) {
            winners.add(b);
            bidding = null;
        }
    }

    public void onShown(MabBidder showed) {
        retryGate.onAdShown();
        // Clearing first drops every pending priority candidate, and the self-raise bid is added
        // directly, bypassing addCandidate's duplicate and retry checks. refillCandidatesQueue is
        // needed to bring the other aggregators back.
        candidatesQueue.clear();
        if (showed.getConfig().getSelfRaiseRate() != null) {
            candidatesQueue.add(new AggregatorBid(showed.getConfig(), true, showed.getEcpm()));
        }
    }

    /** 查看最高 eCPM 的胜者，不移除。 */
    public MabBidder peekMaxRevenue() {
        MabBidder result = null;
        for (MabBidder w : winners) {
            if (w.isFilled()) {
                // The strict comparison keeps the earliest winner when eCPMs tie.
                if (result == null || w.getEcpm() > result.getEcpm()) {
                    result = w;
                }
            }
        }
        return result;
    }

    /** 取出最高 eCPM 的胜者并从 winners 中移除。 */
    public MabBidder pollMaxRevenue() {
        MabBidder peek = peekMaxRevenue();
        if (peek != null) {
            winners.remove(peek);
        }
        return peek;
    }

    public void refillCandidatesQueue() {
        for (AggregatorConfig config : priorityAggregators) {
            // Each entry passes through addCandidate, which skips winners, the loading aggregator,
            // aggregators already queued and deferred aggregators whose retry gate refuses.
            addCandidate(new AggregatorBid(config, false, null));
        }
    }

    /** 尝试请求下一个可用 aggregator：
     * 仅当 bidding == null 时才申请新 slot，否则跳过。
     * 从 candidatesQueue 取候选，跳过已在 winners 中的、跳过无可用 adUnit 的。
     * 找到可用 aggregator 后构建 bidder 并发起加载。 */
    public RequestResult requestNext() {
        if (bidding != null) {
            // 已有一个 aggregator 正在加载，不再申请
            return RequestResult.Busy;
        }

        while (!candidatesQueue.isEmpty()) {
            // Every polled candidate is used up. If it is skipped because it is a winner, has no
            // unit, has a busy unit, gets a null ad or has its load refused, it leaves the queue
            // and is not re-queued.
            AggregatorBid candidate = candidatesQueue.poll();
            if (candidate == null) continue;
            if (containsWinner(candidate.config.getAggregatorId())) continue;

            // A self-raise bid uses the shown ad's eCPM as its base. A priority bid uses the best
            // filled winner; for example, filled winners at 1.5 and 2.0 give a base of 2.0.
            double currentMaxEcpm = candidate.floor != null ? candidate.floor : getMaxRevenue();

            AdUnitSpec adUnitSpec = selectAdUnitSpec(candidate.config, currentMaxEcpm, candidate.useSelfRaise);
            if (adUnitSpec == null) continue;

            if (isAdUnitInUse(adUnitSpec.getAdUnitId())) {
                Log.d(TAG, "mab_id=" + candidate.config.getMabId() + " [requestNext] skip dup adUnitId=" + adUnitSpec.getAdUnitId() + " aggr=" + candidate.config.getAggregatorId());
                continue;
            }

            MabBidder bidder = new MabBidder(candidate.config, adUnitSpec);
            MabAdBase ad = bidderFactory.create(candidate.config.getAdPlatform(), adUnitSpec, bidder);
            if (ad == null) continue;

            bidder.setAd(ad);
            // The engine is copied now, so a later setEngine call does not reach bidders already
            // created.
            bidder.setEngine(engine);
            bidder.setSelfRaise(candidate.useSelfRaise);

            if (bidder.load()) {
                bidding = bidder;
                return RequestResult.Success;
            }
        }
        // This result is also returned for an empty queue, so callers cannot tell that case apart
        // from every candidate being skipped.
        return RequestResult.NoAvailableSource;
    }

    /** 重置所有状态并重新填充候选 */
    public void reset() {
        if (bidding != null) {
            bidding.destroy();
            bidding = null;
        }
        for (MabBidder w : winners) {
            w.destroy();
        }
        winners.clear();
        candidatesQueue.clear();
        // Unlike destroy, reset refills the queue from the priority list. addCandidate's retry
        // gate still applies, because the gate is not reset here.
        refillCandidatesQueue();
    }

    AdUnitSpec selectAdUnitSpec(AggregatorConfig config, double currentMaxEcpm, boolean useSelfRaise) {
        List<AdUnitSpec> adUnits = config.getAdUnitIds();
        if (adUnits == null || adUnits.isEmpty()) return null;
        double rate;
        if (useSelfRaise && config.getSelfRaiseRate() != null) {
            rate = config.getSelfRaiseRate();
        } else {
            rate = config.getRaiseRate();
        }
        // Worked example: a base of 2.0 with a rate of 1.2 gives a target of 2.4.
        double targetEcpm = currentMaxEcpm * rate;

        // 顺序查找：找第一个 floorEcpm >= targetEcpm
        int idx = -1;
        // With floors 1, 3 and 6 and a target of 2.4, the loop stops at index 1 (floor 3).
        for (int i = 0; i < adUnits.size(); i++) {
            if (adUnits.get(i).getFloorEcpm() >= targetEcpm) {
                idx = i;
                break;
            }
        }

        AdUnitSpec result;
        if (idx == -1) {
            // A target above every floor takes the last unit in list order.
            result = adUnits.get(adUnits.size() - 1); // 所有 floorEcpm < targetEcpm，选最后一个
        } else if (idx == 0) {
            result = adUnits.get(0);
        } else {
            // 空隙中选距离 targetEcpm 更近的一侧
            double distRight = Math.abs(adUnits.get(idx).getFloorEcpm() - targetEcpm);
            double distLeft = Math.abs(adUnits.get(idx - 1).getFloorEcpm() - targetEcpm);
            // Continuing the example, distRight is 0.6 and distLeft is 1.4, so floor 3 is chosen.
            // A tie picks the higher unit, and a closer lower unit may be chosen even though its
            // floor is below the target.
            result = distRight <= distLeft ? adUnits.get(idx) : adUnits.get(idx - 1);
        }

        Log.d(TAG, "mab_id=" + config.getMabId() + " [selectAdUnitSpec] aggregator=" + config.getAggregatorId()
                + " platform=" + config.getAdPlatform() + " basePrice=" + currentMaxEcpm
                + " rate=" + rate + " targetPrice=" + targetEcpm
                + " useSelfRaise=" + useSelfRaise
                + " selected=" + (result != null ? result.getAdUnitId() + "(floor=" + result.getFloorEcpm() + ")" : "null"));

        return result;
    }

    public void setEngine(MabEngine engine) {
        this.engine = engine;
    }

    public enum RequestResult {
        Success,
        Busy,
        NoAvailableSource
    }
}
