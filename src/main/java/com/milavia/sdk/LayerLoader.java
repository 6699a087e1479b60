/*
 * Provides the shared base for serial-slot layers. A subclass's load goes through loadAll, which
 * records the loaders asked for isPollingFinished, or through loadAndTell, which also counts the
 * answers and reports the layer's best price. Ranking reads each ready loader's cache statistics
 * anew on every call, so getPrice, getCurrentLoader, hasCache and show follow the caches as they
 * change.
 */
package com.milavia.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdLoadListener;
import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.internal.api.PidLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * One layer of a serial slot: loaders whose cached ads compete by price. The best cached loader
 * has the highest price; on a tie the one listed first, of the higher layer, wins.
 */
public abstract class LayerLoader {
    protected final String sid;
    /**
     * Every loader of the layer, used for ranking and for loss reports; a load may ask only some
     * of them.
     */
    protected final List<? extends FunAdLoader> loaders;
    /**
     * The loaders that the last load asked.
     */
    private List<? extends FunAdLoader> asked = Collections.emptyList();

    protected LayerLoader(String sid, List<? extends FunAdLoader> loaders) {
        this.sid = sid;
        this.loaders = loaders;
    }

    /**
     * The loaders of every group, in order.
     */
    protected static <G, L extends FunAdLoader> List<L> loadersOf(List<G> groups, Function<G, List<L>> loadersOfGroup) {
        // Example: groups holding [a, b] and [c] give [a, b, c] in a new list.
        List<L> loaders = new ArrayList<>();
        for (G group : groups) {
            loaders.addAll(loadersOfGroup.apply(group));
        }
        return loaders;
    }

    /**
     * Loads this layer; the mid layers ask only the pids priced above floorPrice.
     */
    public abstract void load(Context context, FunAdSlot slot, double floorPrice, int version);

    protected void loadAll(Context context, FunAdSlot slot, List<? extends FunAdLoader> toLoad, FunAdLoadListener listener) {
        // Recorded before any loader is asked, so isPollingFinished reads the current set even
        // while answers are still arriving.
        asked = toLoad;
        for (FunAdLoader loader : toLoad) {
            loader.load(context, slot, listener);
        }
    }

    /**
     * Tells callback that the load starts, then its best price once all of toLoad have answered
     * (at once when toLoad is empty).
     */
    protected void loadAndTell(Context context, FunAdSlot slot, List<? extends FunAdLoader> toLoad, LayerCallback callback) {
        callback.onLoadStart();
        loadAll(context, slot, toLoad, new FunAdLoadListener() {
            // Starts at the number asked and counts down on each answer, success or error, so the
            // price is reported once, on the last answer.
            private int waiting = toLoad.size();

            @Override
            public void onAdLoaded(String sid) {
                answered();
            }

            @Override
            public void onError(String sid) {
                answered();
            }

            private void answered() {
                // Example: three asked, one fills and two fail; waiting goes 2, 1, 0, and onLoaded
                // then gets the price of whatever the whole layer holds.
                if (--waiting == 0) {
                    callback.onLoaded(getPrice());
                }
            }
        });
        // With nothing asked no answer will come, so the price is reported here: -1 unless some
        // loader already holds an ad.
        if (toLoad.isEmpty()) {
            callback.onLoaded(getPrice());
        }
    }

    /**
     * True when every loader that the last load asked holds an ad.
     */
    public boolean isPollingFinished() {
        // An empty asked list, as before any load, counts as finished.
        for (FunAdLoader loader : asked) {
            if (!loader.isReady()) {
                return false;
            }
        }
        return true;
    }

    private FunAdLoader bestLoader() {
        FunAdLoader best = null;
        // The starting 0 is never compared: best == null takes the first ready loader even at
        // price -1. Example: prices 60, 20 and 60 pick the first 60.
        double bestPrice = 0;
        for (FunAdLoader loader : loaders) {
            if (!loader.isReady()) {
                continue;
            }
            double price = priceOf(loader);
            if (best == null || price > bestPrice) {
                best = loader;
                bestPrice = price;
            }
        }
        return best;
    }

    private double priceOf(FunAdLoader loader) {
        double price = -1;
        // The highest basePrice among the statistics, or -1 when there are none; a PidLoader gives
        // one statistic, priced at its bid or else its base price.
        for (CacheStatistic statistic : loader.getCacheStatistics(sid)) {
            price = Math.max(price, statistic.basePrice);
        }
        return price;
    }

    public boolean hasCache() {
        return bestLoader() != null;
    }

    /**
     * The price of the best cached ad, -1 when the layer holds none.
     */
    public double getPrice() {
        FunAdLoader best = bestLoader();
        return best == null ? -1 : priceOf(best);
    }

    /**
     * The pid loader of the best cached ad; null when there is none or it is no pid loader.
     */
    public PidLoader getCurrentLoader() {
        FunAdLoader best = bestLoader();
        // A best loader that is some other FunAdLoader gives null here, although hasCache is true.
        return best instanceof PidLoader ? (PidLoader) best : null;
    }

    /**
     * The layer's base price; 0, none, unless the layer was given one.
     */
    public double getBasePrice() {
        return 0;
    }

    public boolean show(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener) {
        FunAdLoader best = bestLoader();
        // Shows through the loader ranked best at this moment; if its show fails, false is
        // returned and no other loader is tried.
        return best != null && best.show(activity, container, sid, listener);
    }

    /**
     * Tells each loader holding an ad that another won at price.
     */
    public void reportLoss(String platform, double price) {
        // Goes over every loader of the layer, not only those the last load asked.
        for (FunAdLoader loader : loaders) {
            if (loader.isReady()) {
                loader.reportBiddingFail(platform, price);
            }
        }
    }
}
