/*
 * Carries one pid's cache snapshot as PidLoader.getCacheStatistics builds it: count is 0 or 1
 * there, and LayerLoader ranks loaders by basePrice.
 */
package com.milavia.ad.sdk;

import com.milavia.ad.sdk.internal.api.ripper.RippedAd;

/**
 * The ads one pid holds in its cache.
 */
public class CacheStatistic {
    public final FunAdType2 adType;
    public final String pid;
    public final int count;
    /**
     * The bidding price when the ad has one, else the pid's base price.
     */
    public final double basePrice;
    /**
     * The bid alone, 0 when the ad came without one; basePrice instead falls back to the pid's
     * base price.
     */
    public final double rawBiddingPrice;
    public final RippedAd ad;

    public CacheStatistic(FunAdType2 adType, String pid, int count, double basePrice, double rawBiddingPrice, RippedAd ad) {
        this.adType = adType;
        this.pid = pid;
        this.count = count;
        this.basePrice = basePrice;
        this.rawBiddingPrice = rawBiddingPrice;
        this.ad = ad;
    }
}
