/*
 * Runs one Robolectric test that registers three pids, each mapped to the loader that the current
 * LoadParams holds for it. It then plays the same scene once with each serial loader: build a
 * three-layer config, load, idle the main looper, print readiness and cache statistics, show into
 * a shared container, and drive events on the shown loader. Each play builds its own pid loaders
 * and LoadParams, so nothing loaded in the first play is handed to the second. A proxy listener
 * prints every callback the app hears.
 */
package com.milavia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.sdk.LoadParams;
import com.milavia.sdk.LoaderRegistry;
import com.milavia.sdk.SerialSlotConfig;
import com.milavia.sdk.SerialSlotLoader;
import com.milavia.sdk.SerialSlotLoader2;
import com.milavia.stubs.StubPidLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Plays the app: a host page loads a three-layer reward slot on stand-in pids with each serial
 * loader, shows the best ad into a container, and the user watches, clicks and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialSlotExample {
    private static final String SID = "reward-slot";
    /**
     * Base prices run from highest to lowest, 80, 40 and 10, which is the order the layers are
     * added in play; the fourth argument is the cache time in minutes.
     */
    private static final Ssp.Pid MAX = new Ssp.Pid(new Ssp("netA"), "max-pid", "rewardVideo", 30, 80);
    private static final Ssp.Pid MID = new Ssp.Pid(new Ssp("netB"), "mid-pid", "rewardVideo", 30, 40);
    private static final Ssp.Pid MIN = new Ssp.Pid(new Ssp("netC"), "min-pid", "rewardVideo", 30, 10);

    @Test
    public void playTheApp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup container = new FrameLayout(host);
        for (Ssp.Pid pid : List.of(MAX, MID, MIN)) {
            // The registered function looks the pid up in whichever LoadParams a serial loader was
            // built with, so each play gets its own loaders for the same pid strings.
            LoaderRegistry.register(pid.pid, params -> params.getLoader(pid));
        }
        play("SerialSlotLoader", host, container, SerialSlotLoader::new);
        play("SerialSlotLoader2", host, container, SerialSlotLoader2::new);
    }

    private static void play(String name, Activity host, ViewGroup container, BiFunction<SerialSlotConfig, LoadParams, FunAdLoader> make) {
        // max has nothing, mid bids 60, min bids 20: mid's ad is the one shown
        StubPidLoader mid = StubPidLoader.fillsAt(MID, FunAdType.AdType.REWARD, 60);
        LoadParams params = new LoadParams(List.of(StubPidLoader.noFill(MAX, FunAdType.AdType.REWARD), mid,
                StubPidLoader.fillsAt(MIN, FunAdType.AdType.REWARD, 20)));
        SerialSlotConfig config = new SerialSlotConfig(SID, 1, false, 0).addLayer(MAX).addLayer(MID).addLayer(MIN);
        // make is a constructor reference, so each play gets a new serial loader of the named kind
        // over the same config and params.
        FunAdLoader loader = make.apply(config, params);

        loader.load(host, new FunAdSlot(SID), null);
        // Runs the tasks posted to the main looper within one second, so answers that arrive that
        // way are in before isReady and the statistics are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println(name + " isReady: " + loader.isReady());
        for (CacheStatistic s : loader.getCacheStatistics(SID)) {
            System.out.println(name + " cached: " + s.adType + " pid " + s.pid + " x" + s.count + " at " + s.basePrice);
        }
        System.out.println(name + " show: " + loader.show(host, container, SID, printer(name)));
        // The events are driven on mid, the loader the comment above expects to be shown.
        // recycleListener then stops this loader's printer from hearing more before the next play
        // reuses host and container.
        mid.reward(1);
        mid.completeVideo();
        mid.click();
        mid.close();
        loader.recycleListener();
    }

    /**
     * The app's listener: prints each callback it hears.
     */
    private static FunAdInteractionListener printer(String name) {
        // Every method of the interface returns void, so returning null from the handler suits
        // each callback it prints.
        return (FunAdInteractionListener) Proxy.newProxyInstance(FunAdInteractionListener.class.getClassLoader(),
                new Class<?>[]{FunAdInteractionListener.class}, (proxy, method, args) -> {
                    System.out.println(name + " heard " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }
}
