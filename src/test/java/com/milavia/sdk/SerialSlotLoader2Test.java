/*
 * Checks what only SerialSlotLoader2 does: which middle groups load, based on the max and min
 * answers; which layer's ad a show picks and what losing pids are told; statistics for one pid;
 * and which page it keeps. Tests add a second pid to a layer by calling put and replacing
 * layers[i]. Both must happen before serial2, because config() and params() read them only when
 * called.
 */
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

    @Test
    public void midLoadsAboveMaxPriceOnceMaxAnsweredElseAboveMinPrice() {
        // a answers at 40, so only groups above 40 load: b and b2, at base 60, load once, and c,
        // at 30, never loads.
        Slot max = new Slot(40, 70, 50, 20);
        max.put(Slot.B2, 70);
        max.layers[1] = new Ssp.Pid[]{Slot.B, Slot.B2};
        max.loaded(max.serial2());
        assertTrue(max.stub("a").isLoaded() && max.stub("d").isLoaded());
        assertEquals(1, max.loads("b"));
        assertEquals(1, max.loads("b2"));
        assertEquals(0, max.loads("c"));

        // max answers with no ad first: mid loads with no floor, then again above min's 45
        Slot min = new Slot(NONE, NONE, NONE, 45);
        min.loaded(min.serial2());
        // c's base of 30 is not above 45, so only the first, unfloored load reaches it.
        assertEquals(2, min.loads("b"));
        assertEquals(1, min.loads("c"));
    }

    @Test
    public void aLayerAnswersOnceAllItsLoadersHaveAndShowsItsBestAd() {
        // max holds 30 and 65, min 65: mid has no pid above 65, and the tie goes to max's best
        Slot s = new Slot(30, 70, 50, 65);
        s.put(Slot.A2, 65);
        s.layers[0] = new Ssp.Pid[]{Slot.A, Slot.A2};
        SerialSlotLoader2 loader = s.loaded(s.serial2());
        // The best middle base price is 60, below 65, so neither b nor c loads.
        assertEquals(0, s.loads("b") + s.loads("c"));
        assertTrue(loader.show(s.host, s.container, s.sid, s.listener()));
        // Within max, a2's 65 beats a's 30, so a2 is the ad shown.
        assertEquals("a2", s.app.exts.get(0).get("pid"));
    }

    @Test
    public void showShowsTheHighestPricedLayerTellsTheLosersAndRefills() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = s.loaded(s.serial2());
        // a has no bidding price, so it wins at its base of 80, and d, which bid 20, is told it
        // lost to netA at 80.0.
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

        // Straight after the show a holds no ad, and only idle lets the refill answer.
        assertFalse(a.isLoaded());
        s.idle();
        assertTrue(a.isLoaded());
    }

    @Test
    public void statisticsByInnerAreThoseOfThePidNamed() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = s.loaded(s.serial2());
        // Only the named pid counts. b never fills, so its list is empty.
        List<CacheStatistic> byInner = loader.getCacheStatisticsByInner("d");
        assertEquals(1, byInner.size());
        assertEquals("d", byInner.get(0).pid);
        assertTrue(loader.getCacheStatisticsByInner("b").isEmpty());
    }

    @Test
    public void adPagesDoNotReplaceTheHostPage() {
        Slot s = new Slot(0, NONE, NONE, 20);
        SerialSlotLoader2 loader = s.loaded(s.serial2());
        // AdPage lies in the package that StubPidLoader passes to AdActivityUtils.addAdPackage,
        // and starting it leaves activityRef on the host.
        Robolectric.buildActivity(StubPidLoader.AdPage.class).setup();
        assertSame(s.host, loader.activityRef.get());
    }
}
