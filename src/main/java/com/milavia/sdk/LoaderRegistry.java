/*
 * One static map from pid id to factory, shared by every caller; register writes to it and
 * getLoaderFactory reads from it.
 */
package com.milavia.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loader factories, by pid id; the caller registers them.
 */
public class LoaderRegistry {
    private static final Map<String, LoaderFactory> FACTORIES = new ConcurrentHashMap<>();

    public static void register(String pid, LoaderFactory factory) {
        // Registering a pid again replaces its earlier factory. ConcurrentHashMap throws
        // NullPointerException on a null pid or factory.
        FACTORIES.put(pid, factory);
    }

    public static LoaderFactory getLoaderFactory(String pid) {
        // Gives null for a pid that was never registered.
        return FACTORIES.get(pid);
    }
}
