/*
 * Turns a slot's lifecycle events into debug log lines through LogPrinter. Each line reads
 * "track", then kind, then the session as sid@version, then the event.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.internal.api.SidSessionMeta;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

/**
 * Logs a slot's load and show events, tagged with its session.
 */
public class AdEventTracker {
    private final SidSessionMeta meta;
    private final String kind;

    public AdEventTracker(SidSessionMeta meta, String kind) {
        this.meta = meta;
        this.kind = kind;
    }

    public void onPreload() {
        track("preload");
    }

    /**
     * A reload started; reason tells why (expire, polling, saf, shf, tmo, config update).
     */
    public void onLoadStart(String reason) {
        track("load start: " + reason);
    }

    public void onShowStart() {
        track("show start");
    }

    /**
     * The code appears in the line as a decimal number, for example "show error: 3".
     */
    public void onShowError(int error) {
        track("show error: " + error);
    }

    private void track(String event) {
        LogPrinter.d("track %s %s %s", kind, meta, event);
    }
}
