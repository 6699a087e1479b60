package com.milavia.sdk;

import static com.milavia.sdk.Slot.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.stubs.StubPidLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialSlotLoader2Test {

    private static SerialSlotLoader2 loaded(Slot s) {
        SerialSlotLoader2 loader = s.serial2();
        loader.load(s.host, s.slot(), null);
        s.idle();
        return loader;
    }

    @Test
    public void midLoadsAboveMaxPriceOnceMaxAnsweredElseAboveMinPrice() {
        Slot max = new Slot(40, 70, 50, 20);
        max.put(Slot.B2, 70);
        max.layers[1] = new Ssp.Pid[]{Slot.B, Slot.B2};
        loaded(max);
        assertTrue(max.stub("a").isLoaded() && max.stub("d").isLoaded());
        assertEquals(1, max.loads("b"));
        assertEquals(1, max.loads("b2"));
        assertEquals(0, max.loads("c"));

        // max answers with no ad first: mid loads with no floor, then again above min's 45
        Slot min = new Slot(NONE, NONE, NONE, 45);
        loaded(min);
        assertEquals(2, min.loads("b"));
        assertEquals(1, min.loads("c"));
    }

    @Test
    public void aLayerAnswersOnceAllItsLoadersHaveAndShowsItsBestAd() {
        // max holds 30 and 65, min 65: mid has no pid above 65, and the tie goes to max's best
        Slot s = new Slot(30, 70, 50, 65);
        s.put(Slot.A2, 65);
        s.layers[0] = new Ssp.Pid[]{Slot.A, Slot.A2};
        SerialSlotLoader2 loader = loaded(s);
        assertEquals(0, s.loads("b") + s.loads("c"));
        assertTrue(loader.show(s.host, s.container, s.sid, s.listener()));
        assertEquals("a2", s.app.exts.get(0).get("pid"));
    }

    @Test
    public void showShowsTheHighestPricedLayerTellsTheLosersAndRefills() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = loaded(s);
        assertTrue(loader.show(s.host, s.container, s.sid, s.listener()));
        StubPidLoader a = s.stub("a");
        a.reward(1);
        a.completeVideo();
        a.skip();
        a.click();
        a.close();
        assertEquals(List.of("onAdShow", "onRewardedVideo", "onVideoComplete", "onVideoSkip", "onAdClicked", "onAdClose"), s.app.calls);
        assertEquals("netA", s.app.exts.get(0).get("ssp"));
        assertEquals("a", s.app.exts.get(0).get("pid"));
        assertEquals(List.of("loss to netA at 80.0"), s.stub("d").biddingNotices);

        assertFalse(a.isLoaded());
        s.idle();
        assertTrue(a.isLoaded());
    }

    @Test
    public void showFailuresReachTheAppWithTheirCodeAndRefill() {
        Slot s = new Slot(NONE, NONE, NONE, NONE);
        SerialSlotLoader2 loader = s.serial2();
        assertFalse(loader.show(null, s.container, s.sid, s.listener()));
        assertEquals("1004", s.app.lastErr());
        loader.show(s.host, s.container, s.sid, s.listener());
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

        loader.markDestroyed();
        assertFalse(loader.show(failing.host, failing.container, failing.sid, failing.listener()));
        assertEquals("1004", failing.app.lastErr());
    }

    @Test
    public void readyAndStatisticsCoverEveryInnerLoaderOrThePidNamed() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = s.serial2();
        assertFalse(loader.isReady());
        loader.load(s.host, s.slot(), null);
        s.idle();
        assertTrue(loader.isReady());
        assertEquals(2, loader.getCacheStatistics(s.sid).size());
        List<CacheStatistic> byInner = loader.getCacheStatisticsByInner("d");
        assertEquals(1, byInner.size());
        assertEquals("d", byInner.get(0).pid);
        assertEquals(20, byInner.get(0).basePrice, 0);
        assertTrue(loader.getCacheStatisticsByInner("b").isEmpty());
    }

    @Test
    public void subLoadReloadsWithTheStoredSlotAndPage() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = s.serial2();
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
    public void anAgedAdReloadsALongPauseDropsTheCacheAndAdPagesAreNoHost() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = loaded(s);
        s.idle(60_000);
        assertEquals(2, s.loads("a"));

        Robolectric.buildActivity(StubPidLoader.AdPage.class).setup();
        assertSame(s.host, loader.activityRef.get());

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
    public void destroyDropsTheAdsAndMarkDestroyedEndsTheLoader() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = loaded(s);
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
