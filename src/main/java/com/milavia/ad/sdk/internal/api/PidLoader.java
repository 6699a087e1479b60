/*
 * Caches at most one ad for a single platform pid and routes every event around it. load tells
 * each LayerLoadListener that loading starts and hands the subclass a LoadAnswer. The platform's
 * answer stores the ad and its bid, then tells the layer listeners and finally the caller's
 * FunAdLoadListener. show moves the cached ad into the shown-ad fields, so a new load can refill
 * the cache while the shown ad still reports events. The event methods that the subclass calls fan
 * each event out, to the layer listeners first and then to the app through
 * Flavors.CALL_BACK_AWARE.
 */
package com.milavia.ad.sdk.internal.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdLoadListener;
import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.FunAdType2;
import com.milavia.ad.sdk.FunNativeAd2;
import com.milavia.ad.sdk.FunSplashAd;
import com.milavia.ad.sdk.ReadyCacheStatistic;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.ad.sdk.internal.api.flavor.Flavors;
import com.milavia.ad.sdk.internal.api.ripper.RippedAd;
import com.milavia.sdk.LayerLoadListener;
import com.milavia.sdk.SerialSlotLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * One pid of one ad platform, holding at most one cached ad. A platform's subclass asks the
 * platform for ads, shows them, reports what the user does with a shown ad and takes the bidding
 * results.
 */
public abstract class PidLoader implements FunAdLoader {
    private final Ssp.Pid pid;
    private final FunAdType adType;
    /**
     * Copy-on-write, so a listener added while events are being told does not break the loop;
     * nothing here removes listeners.
     */
    private final List<LayerLoadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The cached ad; null makes isReady false and getCacheStatistics empty.
     */
    private RippedAd ad;
    private double rawBiddingPrice;
    /**
     * These three fields are set by show and kept after it, so a late event still names the right
     * ad, sid and listener even after the cache is refilled; before any show all three are null.
     */
    private RippedAd shownAd;
    private String showSid;
    private FunAdInteractionListener showListener;

    protected PidLoader(Ssp.Pid pid, FunAdType.AdType adType) {
        this.pid = pid;
        this.adType = new FunAdType(pid.ssp.type, adType);
    }

    /**
     * Asks the platform for an ad; the platform answers once, through answer.
     */
    protected abstract void loadOnPlatform(Context context, FunAdSlot slot, LoadAnswer answer);

    /**
     * Shows the ad on the platform; false when it could not be shown.
     */
    protected abstract boolean showOnPlatform(Activity activity, ViewGroup container, RippedAd ad);

    public Ssp.Pid getPid() {
        return pid;
    }

    public FunAdType getAdType() {
        return adType;
    }

    public void addListener(LayerLoadListener listener) {
        listeners.add(listener);
    }

    public boolean isLoaded() {
        return ad != null;
    }

    public int getAdCount() {
        return ad == null ? 0 : 1;
    }

    public RippedAd getRipperAd() {
        return ad;
    }

    /**
     * The bidding price of the cached ad, 0 when it has none.
     */
    public double getRawAdBiddingPrices() {
        return rawBiddingPrice;
    }

    /**
     * Example: mid-pid's base price is 40; with a bid of 60 this returns 60, and with no bid (0)
     * it returns 40. A negative bid also falls back to the base price.
     */
    public double getBiddingOrBasePrices() {
        return rawBiddingPrice > 0 ? rawBiddingPrice : pid.basePrice;
    }

    @Override
    public void load(Context context, FunAdSlot slot, FunAdLoadListener listener) {
        // Layer listeners hear the start before the platform is asked, so they see the start first
        // even when the platform answers synchronously inside loadOnPlatform.
        for (LayerLoadListener l : listeners) {
            l.onLoadStart();
        }
        // A null slot still loads; the answer then reports a null sid.
        loadOnPlatform(context, slot, new LoadAnswer(slot == null ? null : slot.getSid(), listener));
    }

    @Override
    public boolean isReady() {
        return isLoaded();
    }

    /**
     * The cached ad is used up whether or not the platform shows it.
     */
    @Override
    public boolean show(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener) {
        // Nothing cached: false is returned, and the earlier shown ad and listener stay in place.
        if (ad == null) {
            return false;
        }
        shownAd = ad;
        showSid = sid;
        showListener = listener;
        // The cache is cleared before the platform is asked, so a show that fails still empties
        // it.
        ad = null;
        rawBiddingPrice = 0;
        return showOnPlatform(activity, container, shownAd);
    }

    @Override
    public List<CacheStatistic> getCacheStatistics(String sid) {
        if (!isLoaded()) {
            return Collections.emptyList();
        }
        // Built anew on every call; its price is the bid when there is one, else the base price,
        // which is what LayerLoader ranks by.
        FunAdType2 type = FunAdType2.obtainType(pid.type, adType.getPlatform(), SerialSlotLoader.toAdType(this));
        return Collections.singletonList(new CacheStatistic(type, pid.pid, getAdCount(), getBiddingOrBasePrices(), getRawAdBiddingPrices(), getRipperAd()));
    }

    @Override
    public void destroy() {
        ad = null;
        rawBiddingPrice = 0;
    }

    @Override
    public void recycleListener() {
        // Later events still reach the layer listeners; only the app's listener is dropped, and
        // CallBackAware skips a null listener.
        showListener = null;
    }

    /**
     * A pid keeps no slot to load again with.
     */
    @Override
    public void subLoad() {
    }

    /**
     * Does nothing and calls no listener; only the three-argument load reaches the platform.
     */
    @Override
    public void load(Context context, FunAdSlot slot, boolean reset, FunAdLoadListener listener) {
    }

    @Override
    public boolean show(Activity activity, ViewGroup container, String sid, boolean showMask, FunAdInteractionListener listener) {
        return false;
    }

    @Override
    public FunSplashAd showSplash(Activity activity, ViewGroup container, String sid, FunAdInteractionListener listener) {
        return null;
    }

    @Override
    public FunNativeAd2 getNativeAd2(Context context) {
        return null;
    }

    @Override
    public ReadyCacheStatistic getCacheStatistic(String sid) {
        return null;
    }

    /**
     * Reports shownAd, so the subclass calls it after a show; the same holds for the event methods
     * below.
     */
    protected void adShown() {
        tell((l, ext) -> l.onAdShown(shownAd, ext), ext -> Flavors.CALL_BACK_AWARE.show(showListener, showSid, pid.ssp.type, pid.pid, shownAd, ext));
    }

    protected void adClicked() {
        tell((l, ext) -> l.onAdClicked(shownAd, ext), ext -> Flavors.CALL_BACK_AWARE.onAdClicked(showListener, showSid, pid.ssp.type, pid.pid, shownAd, ext));
    }

    protected void adClosed() {
        tell(LayerLoadListener::onAdClosed, ext -> Flavors.CALL_BACK_AWARE.onAdClose(showListener, showSid, pid.ssp.type, pid.pid, ext));
    }

    /**
     * Only the app's map gets the code under err; layer listeners get the code as an argument and
     * an empty map.
     */
    protected void showFailed(int error, String message) {
        tell((l, ext) -> l.onAdError(error, message, ext), ext -> {
            ext.put("err", String.valueOf(error));
            Flavors.CALL_BACK_AWARE.onAdError(showListener, showSid, pid.ssp.type, pid.pid, ext);
        });
    }

    protected void rewardVerified(boolean verify, int rewardAmount) {
        tell((l, ext) -> l.onRewardVerify(verify, rewardAmount, ext), ext -> Flavors.CALL_BACK_AWARE.onRewardedVideo(showListener, showSid, verify, pid.ssp.type, rewardAmount, pid.pid, ext));
    }

    protected void videoCompleted() {
        tell(LayerLoadListener::onVideoComplete, ext -> Flavors.CALL_BACK_AWARE.onVideoComplete(showListener, showSid, pid.ssp.type, pid.pid, ext));
    }

    protected void videoSkipped() {
        tell(LayerLoadListener::onVideoSkipped, ext -> Flavors.CALL_BACK_AWARE.onVideoSkip(showListener, showSid, pid.ssp.type, pid.pid, ext));
    }

    /**
     * Tells one event of the shown ad to every layer listener, then to the show's listener.
     */
    private void tell(BiConsumer<LayerLoadListener, Map<String, String>> toLayers, Consumer<Map<String, String>> toShowListener) {
        // Each listener gets its own new map, so ssp and pid, which CallBackAware adds for the
        // app, never appear in a layer listener's map.
        for (LayerLoadListener l : listeners) {
            toLayers.accept(l, new HashMap<>());
        }
        toShowListener.accept(new HashMap<>());
    }

    /**
     * The platform's answer to one load.
     */
    protected final class LoadAnswer {
        private final String sid;
        private final FunAdLoadListener listener;

        private LoadAnswer(String sid, FunAdLoadListener listener) {
            this.sid = sid;
            this.listener = listener;
        }

        public void filled(RippedAd filledAd, double biddingPrice) {
            // A second fill replaces the cached ad and its bid, which keeps the at-most-one-ad
            // rule.
            ad = filledAd;
            rawBiddingPrice = biddingPrice;
            // The cache is set before any listener runs, so a listener that checks isReady or the
            // price sees the new ad.
            for (LayerLoadListener l : listeners) {
                l.onLoadSuccess();
            }
            if (listener != null) {
                listener.onAdLoaded(sid);
            }
        }

        /**
         * Leaves any earlier cached ad in place, so isReady can still be true after a failed
         * reload.
         */
        public void noFill(int error, String message) {
            for (LayerLoadListener l : listeners) {
                l.onLoadError(error, message);
            }
            if (listener != null) {
                listener.onError(sid);
            }
        }
    }
}
