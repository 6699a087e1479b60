/*
 * Receives a shown ad's events from Flavors.CallBackAware, which tags ext before each call;
 * PidLoader.show stores the listener and recycleListener drops it.
 */
package com.milavia.ad.sdk;

import java.util.Map;

/**
 * What the app hears of a shown ad. ext holds "ssp" (the platform) and "pid"; onAdError's ext
 * holds the error code under "err".
 */
public interface FunAdInteractionListener {
    void onAdShow(String sid, Map<String, String> ext);

    void onAdClicked(String sid, Map<String, String> ext);

    void onAdClose(String sid, Map<String, String> ext);

    void onAdError(String sid, Map<String, String> ext);

    /**
     * verify and rewardAmount arrive unchanged from PidLoader.rewardVerified.
     */
    void onRewardedVideo(String sid, boolean verify, int rewardAmount, Map<String, String> ext);

    void onVideoComplete(String sid, Map<String, String> ext);

    void onVideoSkip(String sid, Map<String, String> ext);
}
