/*
 * Registered under a key in Flavors.PLUGIN_RC and looked up there; both callbacks receive the ad
 * as the platform described it.
 */
package com.milavia.ad.sdk.internal.api.flavor;

import com.milavia.ad.sdk.internal.api.ripper.RippedAd;

/**
 * Handed in by the RC plugin to see the ads of one slot entry being shown and clicked.
 */
public interface RCInterceptor {
    void onAdClick(RippedAd ad);

    void onAdShow(RippedAd ad);
}
