/*
 * Loads and shows ads for one serial slot by splitting its configured pid loaders into a top
 * layer, grouped middle layers and a bottom layer, then keeping the best-priced cached ad ready.
 * load() and subLoad() start the top and bottom layers at a zero price floor. Their listeners then
 * start the middle layer with a floor taken from the top or bottom result, and may poll it through
 * the main-thread handler. show() picks the layer with the highest cached price, tries again while
 * any layer still reports a cache, and refills through loadLayers(). Expiry messages, long pauses
 * of any app activity and show errors also trigger refills until release() marks the loader
 * destroyed.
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
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.FunAdType2;
import com.milavia.ad.sdk.FunNativeAd2;
import com.milavia.ad.sdk.FunSplashAd;
import com.milavia.ad.sdk.ReadyCacheStatistic;
import com.milavia.ad.sdk.internal.api.PidLoader;
import com.milavia.ad.sdk.internal.api.SidSessionMeta;
import com.milavia.ad.sdk.internal.api.flavor.Flavors;
import com.milavia.ad.sdk.internal.api.flavor.RCInterceptor;
import com.milavia.ad.sdk.internal.api.ripper.RippedAd;
import com.milavia.ad.sdk.internal.api.utils.AdActivityUtils;
import com.milavia.ad.sdk.internal.api.utils.LogPrinter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements FunAdLoader for the serial strategy. Its state is shared between the caller's thread,
 * the main-thread handler and the per-pid listeners, and is mostly unsynchronized apart from
 * destroy() and release().
 */
public class SerialSlotLoader implements FunAdLoader {
    /**
     * Group built from the loaders of the first configured layer. Its cached price sets the floor
     * for the middle layer.
     */
    private final LayerLoader mMaxLayerLoader;
    /**
     * Wraps the layers between the first and the last, grouped by layer index. It is loaded with a
     * floor price and can be polled.
     */
    private final LayerLoader mMidLayerLoader;
    /**
     * Group built from the loaders of the last configured layer. It is loaded together with the
     * top layer so that some ad is likely cached.
     */
    private final LayerLoader mMinLayerLoader;
    /**
     * Error codes sent in the "err" entry of onAdError: 1001 while a layer is still loading, 1002
     * when nothing is cached, 1003 when every show attempt fails, and 1004 when the loader is
     * destroyed or the slot is missing.
     */
    private final int mErrLoading = 1001;
    private final int mErrNoAd = 1002;
    private final int mErrShowFailed = 1003;
    private final int mErrSlotInvalid = 1004;
    /**
     * Set by show() and read by every listener callback. recycleListener() and a fully failed
     * show() set it to null, after which interaction events are dropped.
     */
    private FunAdInteractionListener mInteractionListener;
    /**
     * Number of mid-layer polls in the current round, capped at 5. load() resets it, and so does
     * show() once the cap has been reached.
     */
    private int mPollCount = 0;
    /**
     * Runs on the main thread. 100 polls the mid layer at most five times per round; 101 reloads
     * the layers once a cached ad has aged timeoutMillis. Both are ignored once release() has set
     * destroyed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed)
                return;
            // Message 101 reloads through loadLayers(), which does nothing unless an activity
            // reference is still alive.
            switch (msg.what) {
                case 100: // 轮询中层
                    // Once five polls have run, further 100 messages are dropped. The listeners
                    // also stop scheduling them until show() or load() resets the count.
                    if (mPollCount < 5) {
                        ++mPollCount;
                        mTracker.onLoadStart("polling");
                        loadMidLayer();
                    }
                    break;
                case 101: //成功后x分钟过期
                    mTracker.onLoadStart("expire");
                    loadLayers();
                    break;
            }
        }
    };
    /**
     * Set to true by the layer listeners' onLoadStart and back to false on success or error.
     * show() reads them to choose between 1001 and 1002.
     */
    private boolean mMaxLoading = false;
    private boolean mMidLoading = false;
    private boolean mMinLoading = false;
    private final Random mRandom = new Random();
    private final SerialSlotConfig mConfig;
    /**
     * Unmodifiable map from pid to its loader, holding only pids for which the LoadParams returned
     * a loader. destroy(), isReady() and getCacheStatistics() look loaders up through it by
     * walking the config.
     */
    private final Map<Object, PidLoader> mLoaderMap;
    private final SidSessionMeta mSessionMeta;
    private FunAdSlot mSlot;
    private final AdEventTracker mTracker;
    /**
     * Expiry delay in milliseconds, taken from the pid tmout in minutes. For example, tmout 30
     * gives 1,800,000 ms. The constructor overwrites it for each loader, so the last available
     * loader in config order decides the value.
     */
    private long timeoutMillis = 0;
    /**
     * Volatile so that handler and listener callbacks see release() at once. Nothing in this class
     * sets it back to false.
     */
    private volatile boolean destroyed = false;
    /**
     * 缓存当前正在展示的activity
     */
    private WeakReference<Activity> mWeakReference;
    /**
     * The Application the lifecycle callbacks were registered on. release() uses it to unregister
     * them.
     */
    private Application mApplication;
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        //记录页面暂停时间
        private long pauseTime;
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Ad activities are never kept as the host. Only the first non-ad activity seen for
            // this sid is stored in the shared AdActivityCache, while mWeakReference always
            // follows the latest one.
            if (!AdActivityUtils.isAdActivity(activity)) {
                mWeakReference = new WeakReference<>(activity);
                if (AdActivityCache.getInstance().getActivity(mConfig.sid) == null) {
                    AdActivityCache.getInstance().putActivity(mConfig.sid, mWeakReference.get());
                }
            }
            LogPrinter.d("v2 onActivityResumed:" + mWeakReference);
            LogPrinter.d("v2 pause time:" + (System.currentTimeMillis() - pauseTime));
            //活动页面超时
            if (pauseTime != 0 && System.currentTimeMillis() - pauseTime > timeoutMillis) {
                // Callbacks are registered on the Application, so this pause time covers any
                // activity of the app. A pause longer than timeoutMillis drops all cached ads and
                // refills; with timeoutMillis at 0 any measurable pause counts. destroy() clears
                // pending messages and pid loaders but leaves destroyed false and the callbacks
                // registered, so loadLayers can run right after.
                destroy();
                mTracker.onLoadStart("tmo");
                loadLayers();
                return;
            } else {
                // Clearing pauseTime means a later resume with no pause in between will not count
                // as a timeout. The timeout path returns before this line, so there pauseTime
                // keeps its value until the next onActivityPaused overwrites it.
                pauseTime = 0;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            pauseTime = System.currentTimeMillis();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };


    /**
     * Sorts each configured layer's loaders into the three groups and attaches a listener per
     * loader. Layer 0 gets MaxLayerListener, the last layer gets MinLayerListener, and every layer
     * in between gets LayerAdListener. Pids with no loader in params are skipped entirely.
     */
    public SerialSlotLoader(SerialSlotConfig config, LoadParams params) {
        mConfig = config;
        mSessionMeta = new SidSessionMeta(mConfig.sid, mConfig.version);
        mTracker = new AdEventTracker(mSessionMeta, "s");
        Map<Object, PidLoader> loaderMap = new HashMap<>(); // key: Pid; Value: PidLoader
        List<PidLoader> minLoaders = new ArrayList<>();
        List<PidLoader> maxLoaders = new ArrayList<>();
        List<LayerGroupSpec> linkGroups = new ArrayList<>();
        // Check and retrieve the loader by ordered priority from configuration
        int layerId = 0;
        boolean finishLoading = false;
        for (SerialSlotConfig.AdLayerConfig layerSpec : mConfig.layers) {
            List<PidLoader> layerLoaders = new ArrayList<>();
            for (SerialSlotConfig.PidSlotEntry entry : layerSpec.pidEntries) {
                PidLoader loader = params.getLoader(entry.pid);
                if (loader == null) {
                    // There is no available Pid loader in this Pid config
                    continue;
                }
                timeoutMillis = loader.getPid().tmout * 60000L;
                if (layerId == 0) {
                    maxLoaders.add(loader);
                }
                // finishLoading becomes true only at the first available loader of the last layer.
                // From there on, the mid-layer check below excludes that layer's loaders.
                if (layerId == mConfig.layers.size() - 1) {
                    minLoaders.add(loader);
                    finishLoading = true;
                }
                if (layerId != 0 && !finishLoading) {
                    layerLoaders.add(loader);
                }
                // With a single configured layer, each loader is both index 0 and the last index.
                // It lands in maxLoaders and minLoaders, but this first branch gives it only a
                // MaxLayerListener.
                if (layerId == 0) {
                    loader.addListener(new MaxLayerListener(entry, loader));
                } else if (finishLoading) {
                    loader.addListener(new MinLayerListener(entry, loader));
                } else
                    loader.addListener(new LayerAdListener(entry, loader));
                loaderMap.put(entry.pid, loader);
            }
            // Layers whose loaders were all missing, as well as the first and last layers, add no
            // group. The middle loader therefore only sees the layers that can actually load.
            if (!layerLoaders.isEmpty()) {
                // This layer has loaders
                LayerGroupSpec spec = new LayerGroupSpec();
                spec.loaders = layerLoaders;
                spec.layerIndex = layerId;
                linkGroups.add(spec);
            }
            ++layerId;
        }
        mLoaderMap = Collections.unmodifiableMap(loaderMap);
        this.mMaxLayerLoader = new PidLoaderGroup(mConfig.sid, maxLoaders, 0);
        // After the loop, layerId equals the number of layers, so layerId - 1 is the last layer's
        // index. For example, 3 layers give index 2.
        this.mMinLayerLoader = new PidLoaderGroup(mConfig.sid, minLoaders, layerId - 1);
        this.mMidLayerLoader = new LayerGroupLoader(mConfig.sid, linkGroups);
    }

    @Override
    public synchronized void destroy() {
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
        if (handler.hasMessages(101)) {
            handler.removeMessages(101);
        }
        for (SerialSlotConfig.AdLayerConfig layerSpec : mConfig.layers) {
            for (SerialSlotConfig.PidSlotEntry entry : layerSpec.pidEntries) {
                PidLoader loader = mLoaderMap.get(entry.pid);
                if (loader == null) {
                    // There is no available Pid loader in this Pid config
                    continue;
                }
                loader.destroy();
            }
        }

    }

    @Override
    public List<CacheStatistic> getCacheStatistics(String sid) {
        List<CacheStatistic> statistics = new ArrayList<>();
        for (SerialSlotConfig.AdLayerConfig layerSpec : mConfig.layers) {
            for (SerialSlotConfig.PidSlotEntry entry : layerSpec.pidEntries) {
                if (entry != null) {
                    PidLoader loader = mLoaderMap.get(entry.pid);
                    if (loader != null && loader.isLoaded()) {
                        FunAdType2.AdType adType = toAdType(loader);
                        FunAdType2 type = FunAdType2.obtainType(loader.getPid().type, loader.getAdType().getPlatform(), adType);
                        statistics.add(new CacheStatistic(type, loader.getPid().pid, loader.getAdCount(), loader.getBiddingOrBasePrices(), loader.getRawAdBiddingPrices(), loader.getRipperAd()));
                    }
                }
            }
        }

        return statistics;
    }

    @Override
    public boolean isReady() {
        if (destroyed) {
            return false;
        }
        for (SerialSlotConfig.AdLayerConfig layerSpec : mConfig.layers) {
            for (SerialSlotConfig.PidSlotEntry entry : layerSpec.pidEntries) {
                PidLoader loader = mLoaderMap.get(entry.pid);
                if (loader != null && loader.isLoaded()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void recycleListener() {
        mInteractionListener = null;
        release();
    }

    @Override
    public void load(Context context, FunAdSlot slot, FunAdLoadListener listener) {
        mSlot = slot;
        if (slot != null) {
            AdActivityCache.getInstance().putSlot(slot.getSid(), slot);
        }
        mPollCount = 0;
        LogPrinter.d("v2 start load");
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            mWeakReference = new WeakReference<>(activity);
            AdActivityCache.getInstance().putActivity(mConfig.sid, mWeakReference.get());
            mApplication = activity.getApplication();
            // Unregistering first keeps repeated load() calls from registering the same callbacks
            // twice on the Application.
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        mTracker.onPreload();
        // Only the top and bottom layers start here, both with a zero floor. The middle layer is
        // started later by their listeners with a price floor.
        mMaxLayerLoader.load(context, slot, 0, mConfig.version);
        mMinLayerLoader.load(context, slot, 0, mConfig.version);
    }

    @Override
    public void load(Context context, FunAdSlot slot, boolean reset, FunAdLoadListener listener) {

    }

    @Override
    public boolean show(Activity activity, ViewGroup adContainer, String sid,
                        FunAdInteractionListener listener) {
        mTracker.onShowStart();
        // mInteractionListener is not yet updated at this point, so this error goes to the
        // listener passed in.
        if (destroyed) {
            mTracker.onShowError(mErrSlotInvalid);
            Map<String, String> map = new HashMap<>();
            map.put("err", String.valueOf(mErrSlotInvalid));
            Flavors.CALL_BACK_AWARE.onAdError(listener, mConfig.sid, "", "", map);
            return false;
        }
        // A show starts a new polling round once the previous one has used up its five polls, and
        // drops any poll still pending.
        if (mPollCount >= 5) {
            mPollCount = 0;
            if (handler.hasMessages(100)) {
                handler.removeMessages(100);
            }
        }
        mInteractionListener = listener;
        if (mSlot == null || TextUtils.isEmpty(mSlot.getSid())) {
            mTracker.onShowError(mErrSlotInvalid);
            Map<String, String> map = new HashMap<>();
            map.put("err", String.valueOf(mErrSlotInvalid));
            Flavors.CALL_BACK_AWARE.onAdError(mInteractionListener, mConfig.sid, "", "", map);
            return false;
        } else {
            LayerLoader loader = getBestLoader();
            LogPrinter.d("v2 getShowLoader:" + loader);
            if (loader == null) {
                // With no cached layer, the error code depends on the loading flags.
                // reportShowError then also starts a refill.
                if (mMaxLoading || mMidLoading || mMinLoading) {
                    reportShowError(mErrLoading);
                } else {
                    reportShowError(mErrNoAd);
                }
                return false;
            } else {
                // Each failed attempt asks getBestLoader again, so the loop keeps trying the
                // current highest-priced cached layer and ends only when no layer reports a cache.
                // A success refills the layers before returning true.
                while (loader != null) {
                    if (loader.show(activity, adContainer, sid, listener)) {
                        mTracker.onLoadStart("saf");
                        loadLayers();
                        return true;
                    }
                    loader = getBestLoader();
                }
                reportShowError(mErrShowFailed);
                mInteractionListener = null;
                LogPrinter.e("showFailed for SerialSlotId(%s), because no ready loader found", mConfig.sid);
                return false;
            }
        }

    }

    @Override
    public boolean show(Activity activity, ViewGroup adContainer, String sid, boolean checkDuration, FunAdInteractionListener listener) {
        return false;
    }

    @Override
    public void reportBiddingWin() {
    }

    @Override
    public void reportBiddingFail(String adnName, double winnerPrice) {
    }

    @Override
    public void subLoad() {
        if (mConfig == null) {
            LogPrinter.d("subLoad slotNull");
            return;
        }
        LogPrinter.d("subLoad sid:%s", mConfig.sid);
        if (AdActivityCache.getInstance().getSlot(mConfig.sid) != null) {
            mSlot = AdActivityCache.getInstance().getSlot(mConfig.sid);
            mWeakReference = new WeakReference<>(AdActivityCache.getInstance().getActivity(mConfig.sid));

            if (mWeakReference.get() != null) {
                mApplication = mWeakReference.get().getApplication();
                mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                mApplication.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
                if (mSlot != null) {
                    mTracker.onLoadStart("config update");
                    mMaxLayerLoader.load(mWeakReference.get(), mSlot, 0f, mConfig.version);
                    mMinLayerLoader.load(mWeakReference.get(), mSlot, 0f, mConfig.version);
                }
            }
        }
    }

    @Override
    public FunNativeAd2 getNativeAd2(Context context) {
        return null;
    }

    @Override
    public FunSplashAd showSplash(Activity activity, ViewGroup adContainer, String sid, FunAdInteractionListener listener) {
        return null;
    }

    @Override
    public ReadyCacheStatistic getCacheStatistic(String sid) {
        return null;
    }

    /**
     * Reports the code to the tracker and the current interaction listener, then starts a refill
     * with the "shf" reason.
     */
    private void reportShowError(int errCode) {
        mTracker.onShowError(errCode);

        Map<String, String> map = new HashMap<>();
        map.put("err", String.valueOf(errCode));
        Flavors.CALL_BACK_AWARE.onAdError(mInteractionListener, mConfig.sid, "", "", map);

        mTracker.onLoadStart("shf");
        loadLayers();
    }

    /**
     * Marks the loader destroyed for good and cancels pending messages. The handler, isReady() and
     * show() all check destroyed from then on.
     */
    public synchronized void release() {
        destroyed = true;
        if (handler.hasMessages(100)) {
            handler.removeMessages(100);
        }
        if (handler.hasMessages(101)) {
            handler.removeMessages(101);
        }
        // Unregisters from the Application registered on, even once the activity is gone; clearing
        // the callbacks field makes a second call skip this.
        if (mApplication != null && mActivityLifecycleCallbacks != null) {
            mApplication.unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            mWeakReference = null;
            mActivityLifecycleCallbacks = null;
        }
    }

    /**
     * Chooses what to refill. With no layer cached, it loads top and bottom at floor 0. If the top
     * layer is empty, or its cached price is at or below a non-zero base price, it reloads the top
     * layer only. For example, base 5 with price 4 reloads the top layer, while base 0 skips the
     * price check. Otherwise it loads the middle layer with the top price as its floor, for
     * example 6.
     */
    private void loadLayers() {
        if (mWeakReference == null || mWeakReference.get() == null)
            return;
        LogPrinter.d("v2 sub load mMaxLoading:" + mMaxLoading + "   maxPrice:" + mMaxLayerLoader.getPrice());
        LogPrinter.d("v2 sub load mMidLoading:" + mMidLoading + "   midPrice:" + mMidLayerLoader.getPrice());
        LogPrinter.d("v2 sub load mMinLoading:" + mMinLoading + "   minPrice:" + mMinLayerLoader.getPrice());

        //没广告，加载高层和低层
        if (!mMaxLayerLoader.hasCache() && !mMidLayerLoader.hasCache() && !mMinLayerLoader.hasCache()) {
            LogPrinter.d("v2 no cache ad, load max and min layer");
            mMaxLayerLoader.load(mWeakReference.get(), mSlot, 0, mConfig.version);
            mMinLayerLoader.load(mWeakReference.get(), mSlot, 0, mConfig.version);
            return;
        }
        //有广告，没有高层广告或者高层广告价格不高于底价，加载高层
        if ((mMaxLayerLoader.hasCache() && mMaxLayerLoader.getCurrentLoader() != null && mMaxLayerLoader.getCurrentLoader().getPid().basePrice != 0 && mMaxLayerLoader.getPrice() <= mMaxLayerLoader.getCurrentLoader().getPid().basePrice) || !mMaxLayerLoader.hasCache()) {
            LogPrinter.d("v2 no max ad or max ad low price");
            mMaxLayerLoader.load(mWeakReference.get(), mSlot, 0, mConfig.version);
            return;
        }
        LogPrinter.d("v2 try load midLayer");
        double price = mMaxLayerLoader.getPrice();
        mMidLayerLoader.load(mWeakReference.get(), mSlot, price, mConfig.version);


    }

    private LayerLoader getBestLoader() {
        // A layer without a cache gets -1 so that it can never beat one with a cache.
        double maxPrice;
        if (mMaxLayerLoader.hasCache()) {
            maxPrice = mMaxLayerLoader.getPrice();
        } else {
            maxPrice = -1;
        }
        double midPrice;
        if (mMidLayerLoader.hasCache()) {
            midPrice = mMidLayerLoader.getPrice();
        } else {
            midPrice = -1;
        }
        double minPrice;
        if (mMinLayerLoader.hasCache()) {
            minPrice = mMinLayerLoader.getPrice();
        } else {
            minPrice = -1;
        }
        LogPrinter.d("v2 get maxLoader price：" + maxPrice);
        LogPrinter.d("v2 get midLoader price：" + midPrice);
        LogPrinter.d("v2 get minLoader price：" + minPrice);
        if (maxPrice == -1 && midPrice == -1 && minPrice == -1) {
            return null;
        }
        // Ties go to the top layer first, then the middle, then the bottom. For example, prices 3,
        // 3 and 2 pick the top layer.
        double result = Math.max(maxPrice, Math.max(midPrice, minPrice));
        if (result == maxPrice)
            return mMaxLayerLoader;
        if (result == midPrice)
            return mMidLayerLoader;
        if (result == minPrice)
            return mMinLayerLoader;
        return null;
    }

    /**
     * Used by the poll message. It reloads the middle layer with the top layer's current price as
     * its floor and needs a live activity.
     */
    private void loadMidLayer() {
        if (mWeakReference == null || mWeakReference.get() == null)
            return;
        double price = mMaxLayerLoader.getPrice();
        mMidLayerLoader.load(mWeakReference.get(), mSlot, price, mConfig.version);
    }

    /**
     * Maps the loader's FunAdType ad type to its FunAdType2 counterpart. Any type not listed falls
     * back to REWARD.
     */
    public static FunAdType2.AdType toAdType(PidLoader l){
        FunAdType2.AdType adType ;
        if (l.getAdType().getAdType()==FunAdType.AdType.INTERSTITIAL){
            adType = FunAdType2.AdType.INTERSTITIAL;
        }else if (l.getAdType().getAdType() == FunAdType.AdType.REWARD){
            adType = FunAdType2.AdType.REWARD;
        }else if (l.getAdType().getAdType() == FunAdType.AdType.FULL_SCREEN){
            adType = FunAdType2.AdType.FULL_SCREEN;
        }else if (l.getAdType().getAdType() == FunAdType.AdType.NATIVE){
            adType = FunAdType2.AdType.NATIVE;
        }else if (l.getAdType().getAdType() == FunAdType.AdType.SPLASH){
            adType = FunAdType2.AdType.SPLASH;
        }else {
            adType = FunAdType2.AdType.REWARD;
        }
        return adType;
    }
    /**
     * Listener for a middle-layer pid loader, and base class for the top and bottom listeners. It
     * forwards interaction events to the current interaction listener, tagging ext with the pid
     * type.
     */
    private class LayerAdListener implements LayerLoadListener {
        private final SerialSlotConfig.PidSlotEntry adSlot;
        protected final PidLoader loader;

        public LayerAdListener(SerialSlotConfig.PidSlotEntry adSlot, PidLoader loader) {
            this.adSlot = adSlot;
            this.loader = loader;
        }

        @Override
        public void onLoadStart() {
            mMidLoading = true;
        }

        @Override
        public void onLoadSuccess() {
            mMidLoading = false;
            LogPrinter.d("v2 midLayer loaded，need polling:" + mConfig.needPolling);
            LogPrinter.d("v2 midLayer loaded，ecpm:" + loader.getBiddingOrBasePrices());
            // When polling is on and the middle loader has not finished polling, the next poll is
            // queued after pollingInterval. Returning at the cap also skips restarting the expiry
            // message below.
            if (mConfig.needPolling && !mMidLayerLoader.isPollingFinished()) {
                if (mPollCount >= 5) {
                    return;
                }
                Message msg = handler.obtainMessage(100);
                handler.sendMessageDelayed(msg, mConfig.pollingInterval);
            }
            if (handler.hasMessages(101)) {
                handler.removeMessages(101);
            }
            // Each success restarts the expiry timer, so 101 fires timeoutMillis after the most
            // recent success rather than the first one.
            Message msg = handler.obtainMessage(101);
            handler.sendMessageDelayed(msg, timeoutMillis);
        }

        @Override
        public void onVideoSkipped(Map<String, String> ext) {
            // The field is read once so that the null check and the call use the same listener
            // even if show() or release() changes it.
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.onVideoSkip(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ext);
            }
        }

        @Override
        public void onLoadError(int error, String message) {
            mMidLoading = false;
            // A failed middle load also keeps polling going, with the same five-poll cap.
            if (mConfig.needPolling && !mMidLayerLoader.isPollingFinished()) { // 是否轮询
                if (mPollCount >= 5) {
                    return;
                }
                Message msg = handler.obtainMessage(100);
                handler.sendMessageDelayed(msg, mConfig.pollingInterval);
            }
        }

        @Override
        public void onAdClicked(RippedAd ad, Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                assert adSlot.pid != null;
                // An interceptor looked up by the entry's intercept key and the loader's ad type
                // sees the click before the listener does.
                RCInterceptor interceptor = Flavors.PLUGIN_RC.shouldIntercept(adSlot.getInterceptKey(), loader.getAdType());
                if (interceptor != null) {
                    interceptor.onAdClick(ad);
                }
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.onAdClicked(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ad, ext);
            }
        }

        @Override
        public void onAdShown(RippedAd ad, Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                assert adSlot.pid != null;
                RCInterceptor interceptor = Flavors.PLUGIN_RC.shouldIntercept(adSlot.getInterceptKey(), loader.getAdType());
                if (interceptor != null) {
                    interceptor.onAdShow(ad);
                }
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.show(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ad, ext);
            }
        }

        @Override
        public void onAdError(int error, String msg, Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                    // err and err_msg are added only when the ad network supplied an ext map.
                    ext.put("err", String.valueOf(error));
                    ext.put("err_msg", msg);
                }
                Flavors.CALL_BACK_AWARE.onAdError(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ext);
            }
        }

        @Override
        public void onVideoComplete(final Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.onVideoComplete(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ext);
            }
        }

        @Override
        public void onAdClosed(final Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.onAdClose(listener, mConfig.sid, adSlot.getSsp().type, adSlot.pid.pid, ext);
            }
        }

        @Override
        public void onRewardVerify(final boolean verify, int rewardAmount, Map<String, String> ext) {
            FunAdInteractionListener listener = mInteractionListener;
            if (listener != null) {
                if (ext != null) {
                    ext.put("type", adSlot.pid.type);
                }
                Flavors.CALL_BACK_AWARE.onRewardedVideo(listener, mConfig.sid, verify, adSlot.getSsp().type, rewardAmount, adSlot.pid.pid, ext);
            }
        }
    }

    private class MaxLayerListener extends LayerAdListener {
        public MaxLayerListener(SerialSlotConfig.PidSlotEntry adSlot, PidLoader loader) {
            super(adSlot, loader);
        }

        @Override
        public void onLoadStart() {
            mMaxLoading = true;
        }

        /**
         * A top-layer success starts the middle layer with a floor equal to the raw bidding price,
         * or the bidding or base price when the raw price is 0. For example, raw 0 with base 8
         * gives 8, and raw 12 gives 12. It then restarts the expiry timer.
         */
        @Override
        public void onLoadSuccess() {
            mMaxLoading = false;
            LogPrinter.d("v2 maxLayer loaded:" + loader.getBiddingOrBasePrices());
            if (!destroyed && mWeakReference != null && mWeakReference.get() != null) {
                double price = loader.getRawAdBiddingPrices() == 0 ? loader.getBiddingOrBasePrices() : loader.getRawAdBiddingPrices();
                LogPrinter.d("raw price:" + loader.getRawAdBiddingPrices());
                mMidLayerLoader.load(mWeakReference.get(), mSlot, price, mConfig.version);
                if (handler.hasMessages(101)) {
                    handler.removeMessages(101);
                }
                Message msg = handler.obtainMessage(101);
                handler.sendMessageDelayed(msg, timeoutMillis);
            }
        }

        @Override
        public void onLoadError(int error, String message) {
            mMaxLoading = false;
            LogPrinter.d("v2 maxLayer load err");
            if (!destroyed && mWeakReference != null && mWeakReference.get() != null) {
                LogPrinter.d("v2 max load err, try load mid layer");
                // After a top-layer failure, the middle layer is tried only if the bottom layer
                // has a cache and the middle has none. It uses the bottom price as its floor.
                if (mMinLayerLoader.hasCache() && !mMidLayerLoader.hasCache()) { // 有低层广告，中层无广告
                    LogPrinter.d("v2 min price");
                    mMidLayerLoader.load(mWeakReference.get(), mSlot, mMinLayerLoader.getPrice(), mConfig.version);
                }
            }
        }
    }

    private class MinLayerListener extends LayerAdListener {
        public MinLayerListener(SerialSlotConfig.PidSlotEntry adSlot, PidLoader loader) {
            super(adSlot, loader);
        }

        @Override
        public void onLoadStart() {
            mMinLoading = true;
        }

        /**
         * The expiry timer is restarted before the destroyed check, and the handler then ignores
         * it once destroyed.
         */
        @Override
        public void onLoadSuccess() {
            mMinLoading = false;
            LogPrinter.d("v2 minLayer loaded:" + loader.getBiddingOrBasePrices());
            LogPrinter.d("raw price:" + loader.getRawAdBiddingPrices());
            if (handler.hasMessages(101)) {
                handler.removeMessages(101);
            }
            Message msg = handler.obtainMessage(101);
            handler.sendMessageDelayed(msg, timeoutMillis);
            if (!destroyed && mWeakReference != null && mWeakReference.get() != null) {
                LogPrinter.d("v2 min loaded, try load mid, if max and mid all fail");
                // The middle layer is started from a bottom success only when the top layer is
                // idle and neither the top nor the middle layer has a cache. Otherwise the top
                // listener drives it.
                if (!mMaxLoading && !mMaxLayerLoader.hasCache() && !mMidLayerLoader.hasCache()) {
                    LogPrinter.d("v2 load mid, min price");
                    mMidLayerLoader.load(mWeakReference.get(), mSlot, mMinLayerLoader.getPrice(), mConfig.version);
                }
            }

        }

        @Override
        public void onLoadError(int error, String message) {
            mMinLoading = false;
            LogPrinter.d("v2 minLayer load err");
        }
    }

}
