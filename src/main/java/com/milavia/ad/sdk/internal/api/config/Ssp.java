/*
 * Names a platform and its placement ids; PidLoader reads the platform name, pid, type and base
 * price from here.
 */
package com.milavia.ad.sdk.internal.api.config;

/**
 * An ad platform as the config names it.
 */
public class Ssp {
    /**
     * The platform's name.
     */
    public final String type;

    public Ssp(String type) {
        this.type = type;
    }

    /**
     * One placement id of a platform.
     */
    public static class Pid {
        public final Ssp ssp;
        public final String pid;
        public final String type;
        /**
         * Minutes a cached ad stays usable.
         */
        public final int tmout;
        /**
         * The price a pid's ad counts at when it carries no bid; LayerGroupLoader also compares it
         * with the floor price.
         */
        public final double basePrice;

        public Pid(Ssp ssp, String pid, String type, int tmout, double basePrice) {
            this.ssp = ssp;
            this.pid = pid;
            this.type = type;
            this.tmout = tmout;
            this.basePrice = basePrice;
        }
    }
}
