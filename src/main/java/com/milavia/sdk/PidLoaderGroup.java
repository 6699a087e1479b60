/*
 * Loads every pid loader of one layer together and shows through LayerLoader, never handing the
 * app's listener to the pid loaders. layerIndex only labels the log line.
 */
package com.milavia.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.internal.api.PidLoader;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.util.List;

/**
 * SerialSlotLoader's max or min layer. Its pid loaders get no load or interaction listener:
 * SerialSlotLoader's own LayerLoadListeners follow them and tell the app.
 */
public class PidLoaderGroup extends LayerLoader {
    private final int layerIndex;

    public PidLoaderGroup(String sid, List<PidLoader> pidLoaders, int layerIndex) {
        super(sid, pidLoaders);
        this.layerIndex = layerIndex;
    }

    @Override
    public void load(Context context, FunAdSlot slot, double floorPrice, int version) {
        LogPrinter.d("%s v%d layer %d loads %d pids", sid, version, layerIndex, loaders.size());
        // Every pid in the layer loads whatever floorPrice is, so prices from other layers never
        // hold back the max or min layer.
        loadAll(context, slot, loaders, null);
    }

    @Override
    public boolean show(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener) {
        // Only the listener is replaced. The activity, the container and the sid argument, which
        // shadows the field sid, are passed on unchanged.
        return super.show(activity, container, sid, null);
    }
}
