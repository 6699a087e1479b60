/*
 * Carries only the slot id; PidLoader hands it to the load listener as the sid.
 */
package com.milavia.ad.sdk;

/**
 * The app's request for the ads of one slot.
 */
public class FunAdSlot {
    private final String sid;

    public FunAdSlot(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }
}
