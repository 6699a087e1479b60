/*
 * Combines many ad loaders, grouped into price layers by a serial slot config, into one loader
 * that preloads repeatedly and shows one ad from whichever layer holds the highest cached price.
 * The constructor splits the configured layers into a top layer, a bottom layer and a mixed middle
 * layer, each wrapped in a LayerLoader that reports back through the inner listener classes.
 * Loading starts with the top and bottom layers, and their completion callbacks then load the
 * middle layer with a price floor. A main-thread handler schedules middle-layer polling and full
 * reloads after a timeout. Each show, failed show or over-long pause reloads the layers, using an
 * activity tracked by a weak reference, the shared AdActivityCache and lifecycle callbacks.
 */
package com.milavia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdLoadListener;
import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.FunNativeAd2;
import com.milavia.ad.sdk.FunSplashAd;
import com.milavia.ad.sdk.ReadyCacheStatistic;
import com.milavia.ad.sdk.internal.api.SidSessionMeta;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.ad.sdk.internal.api.flavor.Flavors;
import com.milavia.ad.sdk.internal.api.utils.AdActivityUtils;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 多次加载，一次展示
 */
public class SerialSlotLoader2 implements FunAdLoader {
    /**
     * Volatile because it is read by the handler and the layer callbacks; once markDestroyed sets
     * it, show, isReady and the handler stop acting.
     */
    public volatile boolean destroyed = false;
    public final LayerLoader maxLoader;
    public final LayerLoader minLoader;
    public final LayerLoader midLoader;
    //最高层loader正在加载
    public boolean maxLoading = false;
    //中间层loader正在加载
    public boolean midLoading = false;
    //最底层loader正在加载
    public boolean minLoading = false;
    public final SerialSlotConfig serialSlot;
    public final SidSessionMeta sessionMeta;
    public final AdEventTracker reporter;
    /**
     * Every created child loader keyed by its pid, made unmodifiable at the end of the
     * constructor; destroy, isReady and the statistics methods walk the config and look loaders up
     * here, skipping pids whose factory or loader was missing.
     */
    public final Map<Ssp.Pid, FunAdLoader> loaders;
    public FunAdInteractionListener listener;
    /**
     * Error codes passed to the reporter and, as the "err" entry, to the listener's onAdError.
     */
    public final int ERR_LOADING = 1001;
    public final int ERR_NO_LOADER = 1002;
    public final int ERR_NO_READY_LOADER = 1003;
    public final int ERR_DESTROYED = 1004;
    /**
     * Number of polling reloads of the middle layer since the last load; the handler stops polling
     * once it reaches 5, and show resets it so polling can start again.
     */
    public int pollCount = 0;

    /**
     * With three layers A, B, C, loaders from A go to the top group, from C to the bottom group,
     * and from B to one PriceGroup of the middle loader; with one layer, each loader lands in both
     * the top and bottom groups.
     */
    public SerialSlotLoader2(SerialSlotConfig serialSlot, LoadParams loadParams) {
        this.serialSlot = serialSlot;
        sessionMeta = new SidSessionMeta(serialSlot.sid, serialSlot.version);
        reporter = new AdEventTracker(sessionMeta, "s");

        List<FunAdLoader> maxGroup = new ArrayList<>();
        List<FunAdLoader> minGroup = new ArrayList<>();
        List<PriceGroup> midGroup = new ArrayList<>();
        Map<String, LayerCallback> midMap = new HashMap<>();
        Map<Ssp.Pid, FunAdLoader> loaderMap = new HashMap<>();
        PriceGroup midPriceGroup;
        boolean isLastAdGroup = false;
        double minAdGroupBasePrice = 0;
        double maxAdGroupBasePrice = 0;
        int groupIndex = 0;
        for (SerialSlotConfig.AdLayerConfig adGroup : serialSlot.layers) {
            midPriceGroup = new PriceGroup();
            for (SerialSlotConfig.PidSlotEntry pidSlotEntry : adGroup.pidEntries) {
                Ssp.Pid pid = pidSlotEntry.pid;
                // Overwritten for every pid entry, so the last entry of the last layer sets the
                // timeout; tmout is multiplied by 60000, so a tmout of 2 gives 120000 ms.
                timeoutMillis = pid.tmout * 60000L;
                LoaderFactory factory = LoaderRegistry.getLoaderFactory(pid.pid);
                if (factory != null) {
                    FunAdLoader loader = factory.createLoader(loadParams);
                    // Pids without a factory or loader are left out of every group and of the
                    // loaders map.
                    if (loader == null) continue;

                    if(groupIndex == 0){
                        // The layer's base price is taken from its last usable entry, as each
                        // entry overwrites it.
                        maxAdGroupBasePrice = pidSlotEntry.pid.basePrice;
                        maxGroup.add(loader);
                    }

                    // Checked separately from the top-layer test, so with a single layer the same
                    // loader also joins the bottom group.
                    if(groupIndex == serialSlot.layers.size() - 1){
                        minAdGroupBasePrice = pidSlotEntry.pid.basePrice;
                        minGroup.add(loader);
                        isLastAdGroup = true;
                    }

                    // isLastAdGroup stays true once the last layer is reached, so only layers
                    // strictly between the first and last feed the middle loader.
                    if (groupIndex != 0 && !isLastAdGroup) {
                        // Each middle entry gets its own MidLayerListener keyed by its sid, handed
                        // to MixedLoader below.
                        midMap.put(pidSlotEntry.getSid(), new MidLayerListener());
                        midPriceGroup.loaders.add(loader);
                        midPriceGroup.basePrice = pidSlotEntry.pid.basePrice;
                    }
                    loaderMap.put(pidSlotEntry.pid, loader);
                }
            }
            // Layers whose entries all produced no middle loader, including the first and last
            // layers, add no PriceGroup.
            if (!midPriceGroup.loaders.isEmpty()) {
                midGroup.add(midPriceGroup);
            }

            //记录层的索引
            groupIndex++;
        }
        loaders = Collections.unmodifiableMap(loaderMap);
        maxLoader = new AdLayerLoader(this, serialSlot.sid, maxAdGroupBasePrice, maxGroup, 0, new MaxLayerListener());
        // groupIndex now equals the layer count, so groupIndex - 1 is the index of the bottom
        // layer.
        minLoader = new AdLayerLoader(this, serialSlot.sid, minAdGroupBasePrice, minGroup, groupIndex - 1, new MinLayerListener());
        midLoader = new MixedLoader(this, serialSlot.sid, midGroup, midMap);
    }


    /**
     * Reassigned to null by markDestroyed, which is why subLoad and load re-register it each time
     * and markDestroyed checks it for null.
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Zero means no pause has been recorded since the last resume within the timeout.
        public long lastPauseTime;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }


        @Override
        public void onActivityPaused(Activity activity) {
            LogPrinter.d("v2 onActivityPaused:" + activity);
            lastPauseTime = System.currentTimeMillis();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Ad activities are skipped so the reference always points at a host activity; the
            // cache entry for this sid is only filled if empty.
            if (!AdActivityUtils.isAdActivity(activity)) {
                activityRef = new WeakReference<>(activity);
                if (AdActivityCache.getInstance().getActivity(serialSlot.sid) == null) {
                    AdActivityCache.getInstance().putActivity(serialSlot.sid, activityRef.get());
                }
            }

            LogPrinter.d("v2 onActivityResumed:" + activityRef);
            LogPrinter.d("v2 pause time:" + (System.currentTimeMillis() - lastPauseTime));
            if (lastPauseTime == 0) {
                //do nothing
            } else if (System.currentTimeMillis() - lastPauseTime > timeoutMillis) {
                SerialSlotLoader2.this.destroy();
                LogPrinter.d("v2 start load by tmo , sid:" + serialSlot.sid);
                reporter.onLoadStart("tmo");
                reloadLayers();
            } else {
                lastPauseTime = 0;
            }
        }

    };
    /**
     * Field initializers run before the constructor body, so this zero is replaced by the value
     * the constructor computes.
     */
    public long timeoutMillis = 0;

    @Override
    public boolean show(Activity activity, ViewGroup container, String pid, FunAdInteractionListener listener) {
        reporter.onShowStart();
        // Fills in the slot and activity from the cache or from the caller when they were never
        // set by load; any exception here is ignored and the checks below decide.
        try {
            if (slot == null) {
                slot = AdActivityCache.getInstance().getSlot(serialSlot.sid);
            }
            if (activityRef == null || activityRef.get() == null) {
                activityRef = new WeakReference<>(activity);
            }
        } catch (Exception e) {

        }
        if (activityRef == null || activityRef.get() == null) {
            Map<String, String> carrier = new HashMap<>();
            carrier.put("err", String.valueOf(ERR_DESTROYED));
            Flavors.CALL_BACK_AWARE.onAdError(listener, serialSlot.sid, "", "", carrier);
            return false;
        }
        if (destroyed) {
            reporter.onShowError(ERR_DESTROYED);
            Map<String, String> carrier = new HashMap<>();
            carrier.put("err", String.valueOf(ERR_DESTROYED));
            Flavors.CALL_BACK_AWARE.onAdError(listener, serialSlot.sid, "", "", carrier);
            return false;
        }


        // After five polls, a show clears pending polling so the count starts fresh for the next
        // cycle.
        if (pollCount >= 5) {
            pollCount = 0;
            if (handler.hasMessages(100)) {
                handler.removeMessages(100);
            }
        }

        // Stored before the slot check so reportShowError and the layers deliver callbacks to this
        // listener.
        this.listener = listener;
        if (this.slot == null || TextUtils.isEmpty(this.slot.getSid())) {
            reporter.onShowError(ERR_DESTROYED);
            Map<String, String> carrier = new HashMap<>();
            carrier.put("err", String.valueOf(ERR_DESTROYED));
            Flavors.CALL_BACK_AWARE.onAdError(listener, serialSlot.sid, "", "", carrier);
            return false;
        }

        LayerLoader showLoader = pickShowLoader();
        LogPrinter.d("v2 getShowLoader:" + showLoader);
        if (showLoader == null) {
            // Distinguishes an empty cache with nothing in flight (ERR_NO_LOADER) from a layer
            // that is still loading (ERR_LOADING); both paths trigger a reload.
            if (!maxLoading && !midLoading && !minLoading) {
                reportShowError(ERR_NO_LOADER);
                return false;
            } else {
                reportShowError(ERR_LOADING);
                return false;
            }
        }
        // If the chosen layer fails to show, the pick is repeated, since each failed show can
        // change which layer still has a cache; the loop ends on the first success or when no
        // layer has a cache.
        while (showLoader != null) {
            LogPrinter.d("v2 outside sid show, sid:" + serialSlot.sid);
            boolean success = showLoader.show(activity, container, pid, listener);
            if (success) {
                LogPrinter.d("v2 start load by show after , sid:" + serialSlot.sid);
                reporter.onLoadStart("saf");
                reloadLayers();
                return true;
            }
            showLoader = pickShowLoader();
        }
        reportShowError(ERR_NO_READY_LOADER);
        this.listener = null;
        LogPrinter.e("showFailed for SerialSlotId(%s), because no ready loader found", serialSlot.sid);
        return false;
    }

    /**
     * Reports the error, notifies the current listener, then reloads all layers with the "shf"
     * reason so the next show can succeed.
     */
    private void reportShowError(int error) {
        reporter.onShowError(error);
        Map<String, String> carrier = new HashMap<>();
        carrier.put("err", String.valueOf(error));
        Flavors.CALL_BACK_AWARE.onAdError(listener, serialSlot.sid, "", "", carrier);
        LogPrinter.d("v2 start load by show fail , sid:" + serialSlot.sid);
        reporter.onLoadStart("shf");
        reloadLayers();
    }

    public WeakReference<Activity> activityRef;
    private Application application;
    public FunAdSlot slot;
    /**
     * Runs on the main looper; message 100 polls the middle layer and message 101 marks the cache
     * as expired and reloads everything.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            if (msg.what == 100) {
                // At most five polling reloads per cycle; extra 100 messages are ignored until
                // pollCount is reset by load or show.
                if (pollCount < 5) {
                    pollCount++;
                    LogPrinter.d("v2 start load by polling , sid:" + serialSlot.sid);
                    reporter.onLoadStart("polling");
                    reloadMidLayer();
                }
            }
            if (msg.what == 101) {
                LogPrinter.d("v2 start load by expire , sid:" + serialSlot.sid);
                reporter.onLoadStart("expire");
                reloadLayers();
            }
        }
    };


    /**
     * 其他活动调用此方法加载广告
     */
    @Override
    public void subLoad() {
        if (serialSlot == null) {
            LogPrinter.d("subLoad slotNull");
            return;
        }
        LogPrinter.d("subLoad sid:%s", serialSlot.sid);
        // Only proceeds when an earlier load cached the slot for this sid, reusing that slot and
        // the cached activity.
        if (AdActivityCache.getInstance().getSlot(serialSlot.sid) != null) {
            slot = AdActivityCache.getInstance().getSlot(serialSlot.sid);
            activityRef = new WeakReference<>(AdActivityCache.getInstance().getActivity(serialSlot.sid));
            if (activityRef.get() != null) {
                application = activityRef.get().getApplication();
                // Unregistering first keeps the callbacks from being registered twice on the same
                // application.
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                if (slot != null) {
                    LogPrinter.d("v2 start load by config update , sid:" + serialSlot.sid);
                    reporter.onLoadStart("config update");
                    maxLoader.load(activityRef.get(), slot, 0, serialSlot.version);
                    minLoader.load(activityRef.get(), slot, 0, serialSlot.version);
                }
            }
        }
    }

    /**
     * Chooses what to load from the current caches; for example max cached at price 5 with base
     * price 5 reloads the top layer, max at 8 with base 5 loads the middle layer with floor 8, and
     * max missing while mid is cached reloads the top layer.
     */
    private void reloadLayers() {
        if (activityRef == null || activityRef.get() == null) {
            LogPrinter.d("supLoad act is null");
            return;
        }
        LogPrinter.d("v2 sub load mMaxLoading:" + maxLoading + "   maxPrice:" + maxLoader.getPrice());
        LogPrinter.d("v2 sub load mMidLoading:" + midLoading + "   midPrice:" + midLoader.getPrice());
        LogPrinter.d("v2 sub load mMinLoading:" + minLoading + "   minPrice:" + minLoader.getPrice());
        // With no cache anywhere, the middle layer is not loaded directly; it follows from the top
        // and bottom listeners once they finish.
        if (!maxLoader.hasCache() && !midLoader.hasCache() && !minLoader.hasCache()) {//三层都无广告时，加载最顶层和最底层
            LogPrinter.d("v2 no cache ad, load max and min layer");
            maxLoader.load(activityRef.get(), slot, 0, serialSlot.version);
            minLoader.load(activityRef.get(), slot, 0, serialSlot.version);
        } else if ((maxLoader.hasCache() && maxLoader.getBasePrice() != 0 && maxLoader.getPrice() <= maxLoader.getBasePrice()) || !maxLoader.hasCache()) {//最顶层无广告或最顶层广告价格过低时，重新加载最顶层
            LogPrinter.d("v2 no max ad or max ad low price");
            maxLoader.load(activityRef.get(), slot, 0, serialSlot.version);
        } else {
            LogPrinter.d("v2 try load midLayer");
            double maxPrice = maxLoader.getPrice();
            // A negative top price is clamped so the middle layer never gets a floor below zero.
            midLoader.load(activityRef.get(), slot, maxPrice < 0 ? 0 : maxPrice, serialSlot.version);
        }
    }


    /**
     * Used only by polling; it loads the middle layer against the current top price and leaves the
     * top and bottom layers alone.
     */
    private void reloadMidLayer() {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        double maxPrice = maxLoader.getPrice();
        midLoader.load(activityRef.get(), slot, maxPrice < 0 ? 0 : maxPrice, serialSlot.version);
    }


    @Override
    public synchronized void destroy() {
        // Pending polling and expiry messages are dropped before the child loaders are destroyed;
        // the destroyed flag is left unchanged, so reloads afterwards still work.
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
        if (handler.hasMessages(101)) {
            handler.removeMessages(101);
        }
        for (SerialSlotConfig.AdLayerConfig adGroup : serialSlot.layers) {
            for (SerialSlotConfig.PidSlotEntry pidSlotEntry : adGroup.pidEntries) {
                FunAdLoader loader = loaders.get(pidSlotEntry.pid);
                if (loader == null)
                    continue;
                loader.destroy();
            }
        }
    }


    /**
     * Drops the interaction listener and then makes this loader permanently inactive.
     */
    @Override
    public void recycleListener() {
        listener = null;
        markDestroyed();
    }

    /**
     * This is final: the handler stops acting and lifecycle callbacks are unregistered. The
     * unregister holds even when the activity is already gone.
     */
    public synchronized void markDestroyed() {
        destroyed = true;
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
        if (handler.hasMessages(101)) {
            handler.removeMessages(101);
        }
        // If load or subLoad never recorded an application, or this already ran, nothing is
        // unregistered and activityRef is kept.
        if (application == null || lifecycleCallbacks == null) {
            return;
        }
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activityRef = null;
        lifecycleCallbacks = null;
    }

    /**
     * 选择展示哪个广告层
     */
    private LayerLoader pickShowLoader() {
        // -1 marks a layer without cache, so the all -1 check below returns null only when every
        // layer is empty.
        double maxPrice = maxLoader.hasCache() ? maxLoader.getPrice() : -1;
        double midPrice = midLoader.hasCache() ? midLoader.getPrice() : -1;
        double minPrice = minLoader.hasCache() ? minLoader.getPrice() : -1;
        LogPrinter.d("v2 get maxLoader price：" + maxPrice);
        LogPrinter.d("v2 get midLoader price：" + midPrice);
        LogPrinter.d("v2 get minLoader price：" + minPrice);
        if (maxPrice == -1 && midPrice == -1 && minPrice == -1) {
            return null;
        }
        // For example max 3, mid 7, min 2 gives 7, so the middle layer wins and the top and bottom
        // layers report a loss at 7.
        double bestPrice = Math.max(maxPrice, Math.max(midPrice, minPrice));//选择价格最高的层展示
        String winnerPlatform = "";
        // The platform of the last statistic whose base price equals the best price is reported to
        // the losing layers; if none match, an empty string is sent.
        for (CacheStatistic statistic : getCacheStatistics(serialSlot.sid)) {
            if (statistic.basePrice == bestPrice) {
                winnerPlatform = statistic.adType.getPlatform();
            }
        }

        // Ties are resolved top first, then middle, then bottom, because the comparisons run in
        // that order.
        if (bestPrice == maxPrice) {
            minLoader.reportLoss(winnerPlatform, bestPrice);
            midLoader.reportLoss(winnerPlatform, bestPrice);
            return maxLoader;
        } else if (bestPrice == midPrice) {
            maxLoader.reportLoss(winnerPlatform, bestPrice);
            minLoader.reportLoss(winnerPlatform, bestPrice);
            return midLoader;
        } else if (bestPrice == minPrice) {
            maxLoader.reportLoss(winnerPlatform, bestPrice);
            midLoader.reportLoss(winnerPlatform, bestPrice);
            return minLoader;
        } else {
            return null;
        }
    }


    @Override
    public boolean isReady() {
        if (destroyed) {
            return false;
        }


        // True as soon as any child loader in any layer reports ready, whichever layer it belongs
        // to.
        for (SerialSlotConfig.AdLayerConfig adGroup : serialSlot.layers) {
            for (SerialSlotConfig.PidSlotEntry pidSlotEntry : adGroup.pidEntries) {
                FunAdLoader loader = loaders.get(pidSlotEntry.pid);
                if (loader != null && loader.isReady()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void load(Context context, FunAdSlot slot, FunAdLoadListener loadListener) {
        this.slot = slot;
        // Caching the slot by its own sid lets subLoad and show pick it up later from another
        // activity.
        if (slot != null) {
            AdActivityCache.getInstance().putSlot(slot.getSid(), slot);
        }
        // A fresh load restarts the polling budget.
        pollCount = 0;
        LogPrinter.d("v2 start load");
        // Only an Activity context enables the weak reference, the cached activity and the
        // lifecycle callbacks; other contexts still load the top and bottom layers.
        if (context instanceof Activity) {
            activityRef = new WeakReference<>((Activity) context);
            AdActivityCache.getInstance().putActivity(serialSlot.sid, activityRef.get());
            application = ((Activity) context).getApplication();
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        LogPrinter.d("v2 start load by preload , sid:" + serialSlot.sid);
        reporter.onPreload();


        // Both outer layers start with a zero price floor; the middle layer waits for their
        // callbacks.
        maxLoader.load(context, slot, 0, serialSlot.version);
        minLoader.load(context, slot, 0, serialSlot.version);

    }

    @Override
    public void reportBiddingWin() {

    }

    @Override
    public void reportBiddingFail(String platform, double price) {

    }

    @Override
    public FunSplashAd showSplash(Activity activity, ViewGroup container, String slotId, FunAdInteractionListener listener) {
        return null;
    }

    @Override
    public void load(Context context, FunAdSlot slot, boolean showMask, FunAdLoadListener loadListener) {

    }

    @Override
    public boolean show(Activity activity, ViewGroup container, String slotId, boolean showMask, FunAdInteractionListener listener) {
        return false;
    }

    @Override
    public FunNativeAd2 getNativeAd2(Context context) {
        return null;
    }

    @Override
    public ReadyCacheStatistic getCacheStatistic(String sid) {
        return null;
    }

    @Override
    public List<CacheStatistic> getCacheStatistics(String sid) {
        List<CacheStatistic> cacheStatistics = new ArrayList<>();
        for (SerialSlotConfig.AdLayerConfig adGroup : serialSlot.layers) {
            for (SerialSlotConfig.PidSlotEntry pidSlotEntry : adGroup.pidEntries) {
                FunAdLoader loader = loaders.get(pidSlotEntry.pid);
                if (loader == null)
                    continue;
                cacheStatistics.addAll(loader.getCacheStatistics(pidSlotEntry.getSid()));
            }
        }
        return cacheStatistics;
    }

    /**
     * The break only leaves the inner loop, so a pid matching in several layers contributes from
     * each of them; any throwable ends the search and returns what was gathered so far.
     */
    public List<CacheStatistic> getCacheStatisticsByInner(String pid) {
        LogPrinter.d("getCacheStatisticsByInner:" + pid);
        List<CacheStatistic> cacheStatistics = new ArrayList<>();
        try {
            for (SerialSlotConfig.AdLayerConfig adGroup : serialSlot.layers) {
                for (SerialSlotConfig.PidSlotEntry pidSlotEntry : adGroup.pidEntries) {
                    LogPrinter.d("getCacheStatisticsByInner, pid:" + pidSlotEntry.pid.pid);
                    if (pidSlotEntry.pid.pid.equals(pid)) {
                        FunAdLoader loader = loaders.get(pidSlotEntry.pid);
                        if (loader == null)
                            continue;
                        cacheStatistics.addAll(loader.getCacheStatistics(pidSlotEntry.getSid()));
                        break;
                    }
                }
            }
        } catch (Throwable e) {

        }
        LogPrinter.d("getCacheStatisticsByInner, cache:" + cacheStatistics);
        return cacheStatistics;
    }

    /**
     * Tracks the top layer's loading state; after each load, success or failure, it starts the
     * middle layer and restarts the expiry timer.
     */
    public class MaxLayerListener implements LayerCallback {

        @Override
        public void onLoadStart() {
            maxLoading = true;
        }

        @Override
        public void onLoaded(double price) {
            maxLoading = false;
            LogPrinter.d("v2 maxLayer loaded:" + price);
            if (destroyed || activityRef == null || activityRef.get() == null) {
                return;
            }
            //最顶层加载成功/失败，加载下层
            midLoader.load(activityRef.get(), slot, price, serialSlot.version);
            // Removing before sending keeps a single pending expiry message, timed from the latest
            // load.
            if (handler.hasMessages(101)) {
                handler.removeMessages(101);
            }
            Message message = handler.obtainMessage(101);
            handler.sendMessageDelayed(message, timeoutMillis);
        }
    }

    public class MinLayerListener implements LayerCallback {

        @Override
        public void onLoadStart() {
            minLoading = true;
        }

        @Override
        public void onLoaded(double price) {
            minLoading = false;
            LogPrinter.d("v2 minLayer loaded:" + price);
            // Unlike the top listener, the expiry timer is restarted even when destroyed or
            // without an activity; the handler then ignores it if destroyed.
            if (handler.hasMessages(101)) {
                handler.removeMessages(101);
            }
            Message message = handler.obtainMessage(101);
            handler.sendMessageDelayed(message, timeoutMillis);

            if (destroyed || activityRef == null || activityRef.get() == null) {
                return;
            }
            LogPrinter.d("v2 min loaded, try load mid, if max and mid all fail");
            // The bottom price becomes the middle floor only when the top layer is idle and
            // neither top nor middle has a cache; otherwise the top listener drives the middle
            // load.
            if (!maxLoading && !maxLoader.hasCache() && !midLoader.hasCache()) {//没有最高层、中间层广告时，以最底层价格加载中间层
                LogPrinter.d("v2 load mid, min price");
                midLoader.load(activityRef.get(), slot, minLoader.getPrice(), serialSlot.version);
            }
        }
    }

    public class MidLayerListener implements LayerCallback {

        @Override
        public void onLoadStart() {
            midLoading = true;
        }

        @Override
        public void onLoaded(double price) {
            midLoading = false;
            LogPrinter.d("v2 midLayer loaded，need polling:" + serialSlot.needPolling);
            LogPrinter.d("v2 midLayer loaded，ecpm:" + price);
            // Polling continues while the slot asks for it and the middle loader is not finished;
            // the next poll is sent after pollingInterval.
            if (serialSlot.needPolling && !midLoader.isPollingFinished()) {
                // Returns before the expiry timer below, so after five polls a middle load leaves
                // any existing expiry message as it was.
                if (pollCount >= 5) {
                    return;
                }
                Message message = handler.obtainMessage(100);
                handler.sendMessageDelayed(message, serialSlot.pollingInterval);
            }
            // Each middle load, polled or not, restarts the expiry timer from now.
            if (handler.hasMessages(101)) {
                handler.removeMessages(101);
            }
            Message message = handler.obtainMessage(101);
            handler.sendMessageDelayed(message, timeoutMillis);
        }
    }
}
