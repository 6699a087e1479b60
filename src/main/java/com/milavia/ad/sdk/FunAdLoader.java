/*
 * Defines the contract shared by a single pid's loader and the serial slot loaders. load caches
 * ads for a slot, isReady and the cache statistics report what is held, and show spends a cached
 * ad into a container with a listener for its events. PidLoader implements only the three-argument
 * load and the four-argument show; its other members do nothing or return null or false.
 */
package com.milavia.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import java.util.List;

/**
 * Loads and shows the ads of one slot.
 */
public interface FunAdLoader {
    void load(Context context, FunAdSlot slot, FunAdLoadListener listener);

    void load(Context context, FunAdSlot slot, boolean reset, FunAdLoadListener listener);

    /**
     * Loads again with the slot and activity of an earlier load.
     */
    void subLoad();

    boolean isReady();

    boolean show(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener);

    boolean show(Activity activity, ViewGroup container, String sid, boolean showMask, FunAdInteractionListener listener);

    FunSplashAd showSplash(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener);

    FunNativeAd2 getNativeAd2(Context context);

    List<CacheStatistic> getCacheStatistics(String sid);

    ReadyCacheStatistic getCacheStatistic(String sid);

    void reportBiddingWin();

    void reportBiddingFail(String platform, double winnerPrice);

    /**
     * Drops the cached ads.
     */
    void destroy();

    /**
     * Stops telling the app of ad events.
     */
    void recycleListener();
}
