/*
 * Holds only an id; PidLoader caches and reports it without reading it.
 */
package com.milavia.ad.sdk.internal.api.ripper;

/**
 * What a platform tells of an ad it filled.
 */
public class RippedAd {
    public final String id;

    public RippedAd(String id) {
        this.id = id;
    }
}
