/*
 * Pairs a platform name with an ad kind; PidLoader builds one from its pid's Ssp name and the kind
 * it was constructed with.
 */
package com.milavia.ad.sdk;

/**
 * The platform that serves a pid and the kind of ad it serves.
 */
public class FunAdType {
    public enum AdType {
        INTERSTITIAL, REWARD, FULL_SCREEN, NATIVE, SPLASH
    }

    private final String platform;
    private final AdType adType;

    public FunAdType(String platform, AdType adType) {
        this.platform = platform;
        this.adType = adType;
    }

    public String getPlatform() {
        return platform;
    }

    public AdType getAdType() {
        return adType;
    }
}
