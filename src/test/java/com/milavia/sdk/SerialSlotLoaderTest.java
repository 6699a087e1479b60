/*
 * Checks what only SerialSlotLoader does. The middle layer's floor comes from max's raw bid, else
 * from max's base price, else from min's price. It also checks how a show reaches the app, an
 * RCInterceptor registered under the slot's intercept key, and the refill that follows.
 */
package com.milavia.sdk;

import static com.milavia.sdk.Slot.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milavia.ad.sdk.internal.api.flavor.Flavors;
import com.milavia.ad.sdk.internal.api.flavor.RCInterceptor;
import com.milavia.stubs.StubPidLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SerialSlotLoaderTest {

    @Test
    public void midLoadsAboveMaxRawPriceElseItsBasePriceElseMinPrice() {
        // a bids 40, so the floor is 40: b, at base 60, loads and c, at 30, does not.
        Slot raw = new Slot(40, 70, 50, 20);
        raw.loaded(raw.serial());
        assertTrue(raw.stub("a").isLoaded() && raw.stub("d").isLoaded());
        assertTrue(raw.stub("b").isLoaded());
        assertEquals(0, raw.loads("c"));

        // a fills without a bid, so its base of 80 is the floor and neither b nor c loads.
        Slot base = new Slot(0, 70, 50, 20);
        base.loaded(base.serial());
        assertEquals(0, base.loads("b") + base.loads("c"));

        // a has nothing, so min's 45 sets the floor: b at 60 loads and c at 30 does not.
        Slot min = new Slot(NONE, 70, 50, 45);
        min.loaded(min.serial());
        assertTrue(min.stub("b").isLoaded());
        assertEquals(0, min.loads("c"));
    }

    @Test
    public void showShowsTheHighestPricedLayerTellsTheAppOnceAndRefills() {
        // b's bid of 70 beats a's 40, so b is the pid shown.
        Slot s = new Slot(40, 70, NONE, 20);
        SerialSlotLoader loader = s.loaded(s.serial());
        Slot.Recorder rc = new Slot.Recorder();
        // The key has the sid:pid form of getInterceptKey, and rc records every interceptor call.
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
        // The interceptor sees only the show and the click, not the reward, video, skip or close.
        assertEquals(List.of("onAdShow", "onAdClick"), rc.calls);

        assertFalse(b.isLoaded());
        s.idle();
        // The refill asks a to load a second time, and b holds an ad again.
        assertEquals(2, s.loads("a"));
        assertTrue(b.isLoaded());
    }
}
