/*
 * Holds a serial slot's settings and builds its layers in call order. Each addLayer call appends
 * one AdLayerConfig of PidSlotEntry items, each pairing a pid with this slot's sid. The index of a
 * layer in layers is its rank. addLayer returns this so that calls can be chained.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.internal.api.config.Ssp;

import java.util.ArrayList;
import java.util.List;

/**
 * A serial slot: its layers of pids, highest priced first.
 */
public class SerialSlotConfig {
    public final String sid;
    public final int version;
    public final boolean needPolling;
    /**
     * Milliseconds between two polls of the mid layer.
     */
    public final long pollingInterval;
    public final List<AdLayerConfig> layers = new ArrayList<>();

    public SerialSlotConfig(String sid, int version, boolean needPolling, long pollingInterval) {
        this.sid = sid;
        this.version = version;
        this.needPolling = needPolling;
        this.pollingInterval = pollingInterval;
    }

    /**
     * Adds a layer of the given pids below the layers added before.
     */
    public SerialSlotConfig addLayer(Ssp.Pid... pids) {
        // Called with no pids, this still appends an empty layer, which takes up a rank.
        AdLayerConfig layer = new AdLayerConfig();
        for (Ssp.Pid pid : pids) {
            // Every entry copies this config's sid, so getSid on an entry made here always names
            // this slot.
            layer.pidEntries.add(new PidSlotEntry(sid, pid));
        }
        layers.add(layer);
        return this;
    }

    public static class AdLayerConfig {
        public final List<PidSlotEntry> pidEntries = new ArrayList<>();
    }

    public static class PidSlotEntry {
        public final Ssp.Pid pid;
        private final String sid;

        public PidSlotEntry(String sid, Ssp.Pid pid) {
            this.sid = sid;
            this.pid = pid;
        }

        public Ssp getSsp() {
            return pid.ssp;
        }

        /**
         * The sid of the serial slot that holds this entry.
         */
        public String getSid() {
            return sid;
        }

        public String getInterceptKey() {
            // For sid slot1 and pid b this gives "slot1:b", the same form SerialSlotLoaderTest
            // uses to register its RCInterceptor.
            return sid + ":" + pid.pid;
        }
    }
}
