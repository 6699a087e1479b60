/*
 * Describes a cached ad for CacheStatistic. obtainType makes a new instance on every call.
 * toString joins platform, type and kind with slashes: platform netB and type rewardVideo print as
 * netB/rewardVideo/ followed by the kind.
 */
package com.milavia.ad.sdk;

/**
 * The type of a cached ad as the app sees it: the pid's type, its platform and its kind.
 */
public class FunAdType2 {
    public enum AdType {
        INTERSTITIAL, REWARD, FULL_SCREEN, NATIVE, SPLASH
    }

    private final String type;
    private final String platform;
    private final AdType adType;

    private FunAdType2(String type, String platform, AdType adType) {
        this.type = type;
        this.platform = platform;
        this.adType = adType;
    }

    public static FunAdType2 obtainType(String type, String platform, AdType adType) {
        return new FunAdType2(type, platform, adType);
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public String toString() {
        return platform + "/" + type + "/" + adType;
    }
}
