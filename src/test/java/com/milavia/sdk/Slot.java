/*
 * Builds the test slot. The constructor makes one StubPidLoader per pid at the given price, each
 * with a Recorder listener that counts its loads. config and params turn layers and stubs into the
 * inputs of SerialSlotLoader and SerialSlotLoader2. Nothing answers until a test calls idle, which
 * runs the main looper's posted work. Each Slot takes a fresh sid from a static counter, so keys
 * built on the sid do not clash between Slots.
 */
package com.milavia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.milavia.ad.sdk.FunAdInteractionListener;
import com.milavia.ad.sdk.FunAdLoader;
import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.stubs.StubPidLoader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A serial slot of four layers on stand-in pids, as the app sets it up: max a (base 80), mid b
 * (60) and c (30), min d (10); an ad lasts one minute, the mid layer is polled every second.
 */
class Slot {
    /**
     * A price of NONE makes put build a no-fill loader. The == check works because callers pass
     * this constant itself.
     */
    static final double NONE = -1;
    /**
     * Each ssp is named "net" followed by the upper-cased id, so a gives netA and b2 gives netB2.
     */
    static final Ssp.Pid A = pid("a", 80), A2 = pid("a2", 80), B = pid("b", 60), B2 = pid("b2", 60), C = pid("c", 30), D = pid("d", 10);
    private static int made;

    static {
        // Each factory looks up its pid in whatever LoadParams it is given, so it returns that
        // Slot's loader, or null when that Slot never put the pid, as with A2 and B2 by default.
        for (Ssp.Pid pid : List.of(A, A2, B, B2, C, D)) {
            LoaderRegistry.register(pid.pid, params -> params.getLoader(pid));
        }
    }

    /**
     * The pre-increment makes the first Slot slot1, the next slot2, and so on.
     */
    final String sid = "slot" + ++made;
    final ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
    final Activity host = page.get();
    final FrameLayout container = new FrameLayout(host);
    final Recorder app = new Recorder();
    /**
     * Read only when config() runs, so a test may replace a row before it builds the loader.
     */
    final Ssp.Pid[][] layers = {{A}, {B}, {C}, {D}};
    boolean polling;
    /**
     * LinkedHashMap keeps put order, so params() lists loaders in that order. Putting a pid again
     * replaces its loader and recorder but keeps its first place.
     */
    private final Map<String, StubPidLoader> stubs = new LinkedHashMap<>();
    private final Map<String, Recorder> loads = new LinkedHashMap<>();

    /**
     * The bid price each of a, b, c and d fills at; NONE: it has nothing.
     */
    Slot(double a, double b, double c, double d) {
        put(A, a);
        put(B, b);
        put(C, c);
        put(D, d);
    }

    private static Ssp.Pid pid(String id, double basePrice) {
        return new Ssp.Pid(new Ssp("net" + id.toUpperCase()), id, "reward", 1, basePrice);
    }

    void put(Ssp.Pid pid, double price) {
        StubPidLoader stub = price == NONE ? StubPidLoader.noFill(pid, FunAdType.AdType.REWARD)
                : StubPidLoader.fillsAt(pid, FunAdType.AdType.REWARD, price);
        Recorder recorder = new Recorder();
        // loads() counts the onLoadStart calls this proxy receives.
        stub.addListener(recorder.as(LayerLoadListener.class));
        stubs.put(pid.pid, stub);
        loads.put(pid.pid, recorder);
    }

    StubPidLoader stub(String pid) {
        return stubs.get(pid);
    }

    /**
     * How often the pid has been asked to load.
     */
    long loads(String pid) {
        // Throws NullPointerException for a pid that was never put.
        return loads.get(pid).count("onLoadStart");
    }

    SerialSlotConfig config() {
        // Builds version 1 with a 1000 ms polling interval. polling is read here, so set it before
        // making the loader.
        SerialSlotConfig config = new SerialSlotConfig(sid, 1, polling, 1000);
        for (Ssp.Pid[] layer : layers) {
            config.addLayer(layer);
        }
        return config;
    }

    LoadParams params() {
        // A copy of the loaders, in put order.
        return new LoadParams(new ArrayList<>(stubs.values()));
    }

    SerialSlotLoader serial() {
        return new SerialSlotLoader(config(), params());
    }

    SerialSlotLoader2 serial2() {
        return new SerialSlotLoader2(config(), params());
    }

    FunAdSlot slot() {
        return new FunAdSlot(sid);
    }

    /**
     * The loader once it has loaded on the host page and every layer has answered.
     */
    <L extends FunAdLoader> L loaded(L loader) {
        loader.load(host, slot(), null);
        idle();
        return loader;
    }

    FunAdInteractionListener listener() {
        return app.as(FunAdInteractionListener.class);
    }

    /**
     * A page that is finishing, where no ad can show.
     */
    static Activity finishing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // finish() only marks the page as finishing, which makes StubPidLoader's show fail.
        activity.finish();
        return activity;
    }

    void idle(long millis) {
        // Advances Robolectric's clock by millis and runs every main-looper task that comes due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Long enough for every layer to answer.
     */
    void idle() {
        // 1000 ms covers ten of StubPidLoader's 100 ms answer delays, which is enough for layers
        // that load one after another.
        idle(1000);
    }

    /**
     * Records the calls made on the interfaces it stands for.
     */
    static class Recorder implements InvocationHandler {
        final List<String> calls = new ArrayList<>();
        final List<Map<String, String>> exts = new ArrayList<>();

        <T> T as(Class<T> type) {
            // Every call makes a new proxy over the same recorder, so calls made through all of
            // them land in one list.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) {
            calls.add(method.getName());
            // A method without parameters arrives with null args.
            for (Object arg : args == null ? new Object[0] : args) {
                // Only Map arguments are kept, which lastErr and the tests read.
                if (arg instanceof Map) {
                    exts.add((Map<String, String>) arg);
                }
            }
            // Every method returns null, so this handler suits only interfaces whose methods
            // return void or an object; a primitive return type would make the proxy throw.
            return null;
        }

        long count(String call) {
            return calls.stream().filter(call::equals).count();
        }

        String lastErr() {
            // Throws IndexOutOfBoundsException when no map has been recorded yet.
            return exts.get(exts.size() - 1).get("err");
        }
    }
}
