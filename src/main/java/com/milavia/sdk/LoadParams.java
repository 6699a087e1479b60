/*
 * Indexes pid loaders by their pid string so that a LoaderFactory can find one from an Ssp.Pid.
 * The map is filled once, in the constructor, and is only read after that.
 */
package com.milavia.sdk;

import com.milavia.ad.sdk.internal.api.PidLoader;
import com.milavia.ad.sdk.internal.api.config.Ssp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pid loaders that a slot may use.
 */
public class LoadParams {
    private final Map<String, PidLoader> loaders = new HashMap<>();

    public LoadParams(List<? extends PidLoader> pidLoaders) {
        for (PidLoader loader : pidLoaders) {
            // If two loaders share a pid string, the later one in the list replaces the earlier
            // one.
            loaders.put(loader.getPid().pid, loader);
        }
    }

    /**
     * The loader of the pid, or null when there is none.
     */
    public PidLoader getLoader(Ssp.Pid pid) {
        // Only pid.pid is compared, so any Ssp.Pid with the same pid string finds the same loader.
        return loaders.get(pid.pid);
    }
}
