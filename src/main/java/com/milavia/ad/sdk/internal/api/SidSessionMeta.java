/*
 * Identifies a slot's session for AdEventTracker; toString gives sid@version, such as
 * reward-slot@1.
 */
package com.milavia.ad.sdk.internal.api;

/**
 * What the tracker tags a slot's events with.
 */
public class SidSessionMeta {
    public final String sid;
    public final int version;

    public SidSessionMeta(String sid, int version) {
        this.sid = sid;
        this.version = version;
    }

    @Override
    public String toString() {
        return sid + "@" + version;
    }
}
