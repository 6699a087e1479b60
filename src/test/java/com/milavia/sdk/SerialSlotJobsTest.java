/*
 * Runs the same checks against both serial loaders. The parameterized runner builds the class once
 * for each name from loaders(), and the constructor turns that name into second, which make uses
 * to call serial or serial2. Each test builds a fresh Slot, moves time only through idle, and
 * reads the app's callbacks and each pid's load count from the Slot's recorders.
 */
package com.milavia.sdk;

import static com.milavia.sdk.Slot.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milavia.ad.sdk.CacheStatistic;
import com.milavia.ad.sdk.FunAdLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.List;

/**
 * The jobs that SerialSlotLoader and SerialSlotLoader2 offer alike, run on each.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SerialSlotJobsTest {
    private final boolean second;

    public SerialSlotJobsTest(String loader) {
        // Any name other than SerialSlotLoader2 selects SerialSlotLoader.
        second = loader.equals("SerialSlotLoader2");
    }

    /**
     * {0} puts the loader name into each test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> loaders() {
        return List.of(new Object[]{"SerialSlotLoader"}, new Object[]{"SerialSlotLoader2"});
    }

    private FunAdLoader make(Slot s) {
        return second ? s.serial2() : s.serial();
    }

    private FunAdLoader loaded(Slot s) {
        return s.loaded(make(s));
    }

    @Test
    public void showFailuresReachTheAppWithTheirCodeAndRefill() {
        Slot s = new Slot(NONE, NONE, NONE, NONE);
        FunAdLoader loader = make(s);
        // Before any load, a show fails with err 1004, on a null page and on the host alike.
        assertFalse(loader.show(null, s.container, s.sid, s.listener()));
        assertEquals("1004", s.app.lastErr());
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1004", s.app.lastErr());
        // No idle has run yet, so no pid has answered, and the show reports 1001.
        loader.load(s.host, s.slot(), null);
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1001", s.app.lastErr());
        // All four pids are NONE, so once idle lets them answer there is nothing to show and the
        // err is 1002. The show right after that, with no idle between, reports 1001 again.
        s.idle();
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1002", s.app.lastErr());
        loader.show(s.host, s.container, s.sid, s.listener());
        assertEquals("1001", s.app.lastErr());

        // a fills at 40 and d at 20, so two pids hold ads. On a finishing page StubPidLoader fails
        // the show with ERR_SHOW, 500, the first err the app sees.
        Slot failing = new Slot(40, NONE, NONE, 20);
        loader = loaded(failing);
        assertFalse(loader.show(Slot.finishing(), failing.container, failing.sid, failing.listener()));
        assertEquals(List.of("onAdError", "onAdError", "onAdError"), failing.app.calls);
        assertEquals("500", failing.app.exts.get(0).get("err"));
        assertEquals("1003", failing.app.lastErr());
        // Even after the failed show, the loader is ready again once the looper has run.
        failing.idle();
        assertTrue(loader.isReady());

        // After recycleListener, a show on a live page fails with 1004, as it did before any load.
        loader.recycleListener();
        assertFalse(loader.show(failing.host, failing.container, failing.sid, failing.listener()));
        assertEquals("1004", failing.app.lastErr());
    }

    @Test
    public void readyAndCacheStatisticsCoverEveryPidHoldingAnAd() {
        // a fills with a bid of 0, an ad without a bidding price, and d bids 20.
        Slot s = new Slot(0, NONE, NONE, 20);
        FunAdLoader loader = make(s);
        assertFalse(loader.isReady());
        loader.load(s.host, s.slot(), null);
        s.idle();
        assertTrue(loader.isReady());

        // One entry for each pid holding an ad, with the max layer first. b and c have nothing, so
        // there are two entries.
        List<CacheStatistic> stats = loader.getCacheStatistics(s.sid);
        assertEquals(2, stats.size());
        CacheStatistic max = stats.get(0);
        assertEquals("netA/reward/REWARD", max.adType.toString());
        assertEquals("a", max.pid);
        assertEquals(1, max.count);
        // With a bid of 0, a reports its pid's own base price of 80 and a raw price of 0.
        assertEquals(80, max.basePrice, 0);
        assertEquals(0, max.rawBiddingPrice, 0);
        // d's bid of 20 is reported as both its base and raw price, not as d's configured base of
        // 10.
        assertEquals(20, stats.get(1).basePrice, 0);
        assertEquals(20, stats.get(1).rawBiddingPrice, 0);
    }

    @Test
    public void subLoadReloadsWithTheStoredSlotAndPage() {
        Slot s = new Slot(0, NONE, NONE, 20);
        FunAdLoader loader = make(s);
        // subLoad before any load has no slot or page to reuse, so a is never asked to load.
        loader.subLoad();
        s.idle();
        assertEquals(0, s.loads("a"));

        loader.load(s.host, s.slot(), null);
        s.idle();
        // destroy leaves what subLoad reuses, so subLoad loads a and d a second time and the
        // loader becomes ready.
        loader.destroy();
        loader.subLoad();
        s.idle();
        assertEquals(2, s.loads("a"));
        assertEquals(2, s.loads("d"));
        assertTrue(loader.isReady());

        // After recycleListener, a pause longer than a minute followed by a resume brings no
        // reload, and a stays at 2 loads.
        loader.recycleListener();
        s.page.pause();
        s.idle(61_000);
        s.page.resume();
        s.idle();
        assertEquals(2, s.loads("a"));
    }

    @Test
    public void anAgedAdReloadsAndALongPauseDropsTheCache() {
        Slot s = new Slot(0, NONE, NONE, 20);
        FunAdLoader loader = loaded(s);
        // After 60 000 ms of idle, a has been asked to load twice without any call from the test.
        s.idle(60_000);
        assertEquals(2, s.loads("a"));

        // A one-second pause keeps the ads.
        s.page.pause();
        s.idle(1000);
        s.page.resume();
        assertTrue(loader.isReady());

        // A pause of 61 000 ms empties the cache on resume, and isReady stays false until idle
        // lets the reload answer.
        s.page.pause();
        s.idle(61_000);
        s.page.resume();
        assertFalse(loader.isReady());
        s.idle();
        assertTrue(loader.isReady());
    }

    @Test
    public void midIsPolledFiveTimesAtMostUntilItHoldsAnAd() {
        // a's 40 is below b's base of 60, so b loads. b never fills, so with polling on it is
        // asked again once a second: one load plus five polls gives 6 over 20 s.
        Slot empty = new Slot(40, NONE, NONE, 20);
        empty.polling = true;
        loaded(empty);
        empty.idle(20_000);
        assertEquals(6, empty.loads("b"));

        // b fills at 70 on its first load, so no poll follows.
        Slot full = new Slot(40, 70, NONE, 20);
        full.polling = true;
        loaded(full);
        full.idle(20_000);
        assertEquals(1, full.loads("b"));
    }

    @Test
    public void destroyDropsTheAdsAndRecycleListenerEndsTheLoader() {
        Slot s = new Slot(0, NONE, NONE, 20);
        FunAdLoader loader = loaded(s);
        // destroy also drops the pid loaders' ads, as a's stub shows, but a later load still
        // works.
        loader.destroy();
        assertFalse(loader.isReady());
        assertFalse(s.stub("a").isLoaded());
        loader.load(s.host, s.slot(), null);
        s.idle();
        assertTrue(loader.isReady());

        // recycleListener makes isReady false at once, and a long pause and resume no longer
        // trigger a reload.
        loader.recycleListener();
        assertFalse(loader.isReady());
        s.page.pause();
        s.idle(61_000);
        s.page.resume();
        s.idle();
        assertEquals(2, s.loads("a"));
    }
}
