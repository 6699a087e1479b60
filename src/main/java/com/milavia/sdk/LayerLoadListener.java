/*
 * Added to a PidLoader through addListener. It hears of loads before the caller's load listener
 * and of ad events before the app's listener, and each event call gets a new empty map.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.internal.api.ripper.RippedAd;

import java.util.Map;

/**
 * Follows one pid loader: its loads and the events of the ad it shows.
 */
public interface LayerLoadListener {
    void onLoadStart();

    void onLoadSuccess();

    void onLoadError(int error, String message);

    void onAdShown(RippedAd ad, Map<String, String> ext);

    void onAdClicked(RippedAd ad, Map<String, String> ext);

    void onAdClosed(Map<String, String> ext);

    void onAdError(int error, String msg, Map<String, String> ext);

    void onRewardVerify(boolean verify, int rewardAmount, Map<String, String> ext);

    void onVideoComplete(Map<String, String> ext);

    void onVideoSkipped(Map<String, String> ext);
}
