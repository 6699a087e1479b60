/*
 * LayerLoader counts one call per loader it asked, so each load must answer exactly once.
 */
package com.milavia.ad.sdk;

/**
 * Told once when a load answers.
 */
public interface FunAdLoadListener {
    void onAdLoaded(String sid);

    void onError(String sid);
}
