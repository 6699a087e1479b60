/*
 * Holds two process-wide instances. CALL_BACK_AWARE forwards a shown ad's events from PidLoader to
 * the app's listener, and PLUGIN_RC keeps interceptors keyed by string. Both are static finals, so
 * every loader in the process shares them.
 */
package com.milavia.ad.sdk.internal.api.flavor;

import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.internal.api.ripper.RippedAd;

import java.util.HashMap;
import java.util.Map;

public class Flavors {
    public static final CallBackAware CALL_BACK_AWARE = new CallBackAware();
    public static final PluginRC PLUGIN_RC = new PluginRC();

    /**
     * Forwards ad events to the app's listener, when there is one, with the platform under "ssp"
     * and the pid under "pid" in ext.
     */
    public static class CallBackAware {
        /**
         * The ad argument is accepted but not passed on; the app hears only the sid and the tagged
         * map.
         */
        public void show(FunAdInteractionListener listener, String sid, String ssp, String pid, RippedAd ad, Map<String, String> ext) {
            // With a null listener, as after recycleListener, the event is dropped and no callback
            // runs.
            if (listener != null) {
                listener.onAdShow(sid, tag(ext, ssp, pid));
            }
        }

        public void onAdClicked(FunAdInteractionListener listener, String sid, String ssp, String pid, RippedAd ad, Map<String, String> ext) {
            if (listener != null) {
                listener.onAdClicked(sid, tag(ext, ssp, pid));
            }
        }

        public void onAdClose(FunAdInteractionListener listener, String sid, String ssp, String pid, Map<String, String> ext) {
            if (listener != null) {
                listener.onAdClose(sid, tag(ext, ssp, pid));
            }
        }

        public void onAdError(FunAdInteractionListener listener, String sid, String ssp, String pid, Map<String, String> ext) {
            if (listener != null) {
                listener.onAdError(sid, tag(ext, ssp, pid));
            }
        }

        public void onRewardedVideo(FunAdInteractionListener listener, String sid, boolean verify, String ssp, int rewardAmount, String pid, Map<String, String> ext) {
            if (listener != null) {
                listener.onRewardedVideo(sid, verify, rewardAmount, tag(ext, ssp, pid));
            }
        }

        public void onVideoComplete(FunAdInteractionListener listener, String sid, String ssp, String pid, Map<String, String> ext) {
            if (listener != null) {
                listener.onVideoComplete(sid, tag(ext, ssp, pid));
            }
        }

        public void onVideoSkip(FunAdInteractionListener listener, String sid, String ssp, String pid, Map<String, String> ext) {
            if (listener != null) {
                listener.onVideoSkip(sid, tag(ext, ssp, pid));
            }
        }

        /**
         * Writes into the caller's map rather than a copy and overwrites any ssp or pid already
         * there; a null map gets a new one. Example: a map holding err 3 comes back holding err,
         * ssp netB and pid mid-pid.
         */
        private static Map<String, String> tag(Map<String, String> ext, String ssp, String pid) {
            Map<String, String> tagged = ext == null ? new HashMap<>() : ext;
            tagged.put("ssp", ssp);
            tagged.put("pid", pid);
            return tagged;
        }
    }

    /**
     * Holds the interceptors that the RC plugin hands in, by intercept key.
     */
    public static class PluginRC {
        /**
         * A plain HashMap with no locking and one interceptor per key: registering a key again
         * replaces the earlier interceptor.
         */
        private final Map<String, RCInterceptor> interceptors = new HashMap<>();

        public void register(String key, RCInterceptor interceptor) {
            interceptors.put(key, interceptor);
        }

        /**
         * Returns the interceptor registered under key, or null when there is none.
         */
        public RCInterceptor shouldIntercept(String key, FunAdType adType) {
            return interceptors.get(key);
        }
    }
}
