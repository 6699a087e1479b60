package com.milavia.sdk;

import static com.milavia.sdk.Slot.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.internal.api.flavor.Flavors;
import com.milavia.ad.sdk.internal.api.flavor.RCInterceptor;
import com.milavia.stubs.StubPidLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialSlotLoaderTest {

    private static SerialSlotLoader loaded(Slot s) {
        SerialSlotLoader loader = s.serial();
        loader.load(s.host, s.slot(), null);
        s.idle();
        return loader;
    }

    @Test
    public void midLoadsAboveMaxRawPriceElseItsBasePriceElseMinPrice() {
        Slot raw = new Slot(40, 70, 50, 20);
        loaded(raw);
        assertTrue(raw.stub("a").isLoaded() && raw.stub("d").isLoaded());
        assertTrue(raw.stub("b").isLoaded());
        assertEquals(0, raw.loads("c"));

        Slot base = new Slot(0, 70, 50, 20);
        loaded(base);
        assertEquals(0, base.loads("b") + base.loads("c"));

        Slot min = new Slot(NONE, 70, 50, 45);
        loaded(min);
        assertTrue(min.stub("b").isLoaded());
        assertEquals(0, min.loads("c"));
    }

    @Test
    public void showShowsTheHighestPricedLayerTellsTheAppOnceAndRefills() {
        Slot s = new Slot(40, 70, NONE, 20);
        SerialSlotLoader loader = loaded(s);
        Slot.Recorder rc = new Slot.Recorder();
        Flavors.PLUGIN_RC.register(s.sid + ":b", rc.as(RCInterceptor.class));

        assertTrue(loader.show(s.host, s.container, s.sid, s.listener()));
        StubPidLoader b = s.stub("b");
        b.reward(1);
        b.completeVideo();
        b.skip();
        b.click();
        b.close();
        assertEquals(List.of("onAdShow", "onRewardedVideo", "onVideoComplete", "onVideoSkip", "onAdClicked", "onAdClose"), s.app.calls);
        assertEquals("reward", s.app.exts.get(0).get("type"));
        assertEquals("netB", s.app.exts.get(0).get("ssp"));
        assertEquals("b", s.app.exts.get(0).get("pid"));
        assertEquals(List.of("onAdShow", "onAdClick"), rc.calls);

        assertFalse(b.isLoaded());
        s.idle();
        assertEquals(2, s.loads("a"));
        assertTrue(b.isLoaded());
    }

    @Test
    public void showFailuresReachTheAppWithTheirCodeAndRefill() {
        Slot s = new Slot(NONE, NONE, NONE, NONE);
        SerialSlotLoader loader = s.serial();
        assertFalse(loader.show(s.host, s.container, s.sid, s.listener()));
        assertEquals("1004", s.app.lastErr());
        loader.load(s.host, s.slot(), null);
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1001", s.app.lastErr());
        s.idle();
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1002", s.app.lastErr());
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1001", s.app.lastErr());

        Slot failing = new Slot(40, NONE, NONE, 20);
        loader = loaded(failing);
        assertFalse(loader.show(Slot.finishing(), failing.container, failing.sid, failing.listener()));
        assertEquals(List.of("onAdError", "onAdError", "onAdError"), failing.app.calls);
        assertEquals("500", failing.app.exts.get(0).get("err"));
        assertEquals("1003", failing.app.lastErr());
        failing.idle();
        assertTrue(loader.isReady());

        loader.release();
        assertFalse(loader.show(failing.host, failing.container, failing.sid, failing.listener()));
        assertEquals("1004", failing.app.lastErr());
    }

    @Test
    public void readyAndCacheStatisticsCoverEveryPidHoldingAnAd() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader loader = s.serial();
        assertFalse(loader.isReady());
        loader.load(s.host, s.slot(), null);
        s.idle();
        assertTrue(loader.isReady());

        List<CacheStatistic> stats = loader.getCacheStatistics(s.sid);
        assertEquals(2, stats.size());
        CacheStatistic max = stats.get(0);
        assertEquals("netA/reward/REWARD", max.adType.toString());
        assertEquals("a", max.pid);
        assertEquals(1, max.count);
        assertEquals(80, max.basePrice, 0);
        assertEquals(0, max.rawBiddingPrice, 0);
        assertEquals(20, stats.get(1).basePrice, 0);
        assertEquals(20, stats.get(1).rawBiddingPrice, 0);
    }

    @Test
    public void subLoadReloadsWithTheStoredSlotAndPage() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader loader = s.serial();
        loader.subLoad();
        s.idle();
        assertEquals(0, s.loads("a"));

        loader.load(s.host, s.slot(), null);
        s.idle();
        loader.destroy();
        loader.subLoad();
        s.idle();
        assertEquals(2, s.loads("a"));
        assertEquals(2, s.loads("d"));
        assertTrue(loader.isReady());
    }

    @Test
    public void anAgedAdReloadsAndALongPauseDropsTheCache() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader loader = loaded(s);
        s.idle(60_000);
        assertEquals(2, s.loads("a"));

        s.page.pause();
        s.idle(1000);
        s.page.resume();
        assertTrue(loader.isReady());

        s.page.pause();
        s.idle(61_000);
        s.page.resume();
        assertFalse(loader.isReady());
        s.idle();
        assertTrue(loader.isReady());
    }

    @Test
    public void midIsPolledFiveTimesAtMostUntilItHoldsAnAd() {
        Slot empty = new Slot(40, NONE, NONE, 20);
        empty.polling = true;
        loaded(empty);
        empty.idle(20_000);
        assertEquals(6, empty.loads("b"));

        Slot full = new Slot(40, 70, NONE, 20);
        full.polling = true;
        loaded(full);
        full.idle(20_000);
        assertEquals(1, full.loads("b"));
    }

    @Test
    public void destroyDropsTheAdsAndReleaseEndsTheLoader() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader loader = loaded(s);
        loader.destroy();
        assertFalse(loader.isReady());
        assertFalse(s.stub("a").isLoaded());
        loader.load(s.host, s.slot(), null);
        s.idle();
        assertTrue(loader.isReady());

        loader.recycleListener();
        assertFalse(loader.isReady());
        s.page.pause();
        s.idle(61_000);
        s.page.resume();
        s.idle();
        assertEquals(2, s.loads("a"));
    }
}
