/*
 * A process-wide singleton keyed by slot id; each put replaces the earlier entry for that sid, and
 * every access is synchronized on the instance.
 */
package com.milavia.sdk;

import android.app.Activity;

import com.milavia.ad.sdk.FunAdSlot;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Per sid, the last slot loaded and the host activity, held weakly.
 */
public class AdActivityCache {
    private static final AdActivityCache INSTANCE = new AdActivityCache();
    private final Map<String, FunAdSlot> slots = new HashMap<>();
    private final Map<String, WeakReference<Activity>> activities = new HashMap<>();

    public static AdActivityCache getInstance() {
        return INSTANCE;
    }

    public synchronized void putSlot(String sid, FunAdSlot slot) {
        slots.put(sid, slot);
    }

    public synchronized FunAdSlot getSlot(String sid) {
        return slots.get(sid);
    }

    public synchronized void putActivity(String sid, Activity activity) {
        // Held weakly so the cache does not keep a finished activity alive; getActivity returns
        // null once it has been collected.
        activities.put(sid, new WeakReference<>(activity));
    }

    public synchronized Activity getActivity(String sid) {
        WeakReference<Activity> ref = activities.get(sid);
        return ref == null ? null : ref.get();
    }
}
