/*
 * Runs SerialSlotLoader's middle layers as one LayerLoader. The loaders of all specs are joined in
 * spec order for ranking, and a load asks only the pids priced above the floor, with no load
 * listener, so no callback reports when they answer.
 */
package com.milavia.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.internal.api.PidLoader;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.util.ArrayList;
import java.util.List;

/**
 * SerialSlotLoader's mid layer: every middle layer of the config, in order. Like PidLoaderGroup
 * it gives its pid loaders no listener.
 */
public class LayerGroupLoader extends LayerLoader {
    private final List<LayerGroupSpec> specs;

    public LayerGroupLoader(String sid, List<LayerGroupSpec> specs) {
        super(sid, loadersOf(specs, spec -> spec.loaders));
        this.specs = specs;
    }

    /**
     * Loads the pids whose base price is above floorPrice.
     */
    @Override
    public void load(Context context, FunAdSlot slot, double floorPrice, int version) {
        List<PidLoader> toLoad = new ArrayList<>();
        for (LayerGroupSpec spec : specs) {
            for (PidLoader loader : spec.loaders) {
                // Strictly above: with a floor of 40, a pid based at 40 is skipped and one based
                // at 80 is loaded.
                if (loader.getPid().basePrice > floorPrice) {
                    toLoad.add(loader);
                }
            }
            // Logged once per spec, even when none of its pids passes the floor.
            LogPrinter.d("%s v%d layer %d loads above %s", sid, version, spec.layerIndex, floorPrice);
        }
        loadAll(context, slot, toLoad, null);
    }

    @Override
    public boolean show(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener) {
        // Drops the caller's listener, so the app hears nothing from an ad shown through this
        // layer; its layer listeners are still told.
        return super.show(activity, container, sid, null);
    }
}
