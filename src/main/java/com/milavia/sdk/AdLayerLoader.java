/*
 * Implements an outer layer of SerialSlotLoader2 that ignores the floor price and asks every
 * loader it holds, reporting the start and the best price through the LayerCallback given at
 * construction. Its base price is the one passed in, which replaces LayerLoader's 0.
 */
package com.milavia.sdk;

import android.content.Context;

import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.util.List;

/**
 * SerialSlotLoader2's max or min layer: loads every loader and tells callback.
 */
public class AdLayerLoader extends LayerLoader {
    private final SerialSlotLoader2 owner;
    private final double basePrice;
    private final int layerIndex;
    private final LayerCallback callback;

    public AdLayerLoader(SerialSlotLoader2 owner, String sid, double basePrice, List<FunAdLoader> loaders, int layerIndex, LayerCallback callback) {
        super(sid, loaders);
        this.owner = owner;
        this.basePrice = basePrice;
        this.layerIndex = layerIndex;
        this.callback = callback;
    }

    @Override
    public void load(Context context, FunAdSlot slot, double floorPrice, int version) {
        // owner is printed with its toString; layerIndex is used only in this log line.
        LogPrinter.d("%s v%d layer %d of %s loads %d loaders", sid, version, layerIndex, owner, loaders.size());
        loadAndTell(context, slot, loaders, callback);
    }

    @Override
    public double getBasePrice() {
        return basePrice;
    }
}
