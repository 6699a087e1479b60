/*
 * Runs all middle layers of SerialSlotLoader2 as one LayerLoader. The constructor gives
 * LayerLoader the loaders of every price group, and each load narrows them to the groups priced
 * above the floor. Results are reported through the LayerCallback stored in midMap under this
 * loader's sid. midMap is kept by reference and read on every load, so the callback only has to be
 * in it by the time load runs.
 */
package com.milavia.sdk;

import android.content.Context;

import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SerialSlotLoader2's mid layer: the price groups of every middle layer, in order. It tells the
 * LayerCallback that midMap holds for its sid.
 */
public class MixedLoader extends LayerLoader {
    private final SerialSlotLoader2 owner;
    private final List<PriceGroup> priceGroups;
    private final Map<String, LayerCallback> midMap;

    public MixedLoader(SerialSlotLoader2 owner, String sid, List<PriceGroup> priceGroups, Map<String, LayerCallback> midMap) {
        super(sid, loadersOf(priceGroups, group -> group.loaders));
        this.owner = owner;
        this.priceGroups = priceGroups;
        this.midMap = midMap;
    }

    /**
     * Loads the groups whose base price is above floorPrice. With no middle layer there is no
     * callback and nothing to load.
     */
    @Override
    public void load(Context context, FunAdSlot slot, double floorPrice, int version) {
        LayerCallback callback = midMap.get(sid);
        if (callback == null) {
            return;
        }
        List<FunAdLoader> toLoad = new ArrayList<>();
        for (PriceGroup group : priceGroups) {
            // The test is strictly above, so a group whose base price equals the floor is skipped.
            // For example, groups at 60 and 30 with floor 45 load only the 60 group, and a floor
            // of 60 loads neither.
            if (group.basePrice > floorPrice) {
                // Groups are walked in list order, so toLoad keeps the order of priceGroups.
                toLoad.addAll(group.loaders);
            }
        }
        LogPrinter.d("%s v%d mid of %s loads %d loaders above %s", sid, version, owner, toLoad.size(), floorPrice);
        loadAndTell(context, slot, toLoad, callback);
    }
}
