/*
 * Stand-in for an ad network: no real platform is reached. One pid whose inventory is set when it
 * is made (it fills every load at a bid price, or has nothing), answering each load on the main
 * looper after ANSWER_DELAY_MS. A show reports the ad shown; the user's acts on the shown ad are
 * the methods below. It keeps the bidding notices it gets. Its pages lie under this package.
 */
package com.milavia.stubs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.milavia.ad.sdk.FunAdSlot;
import com.milavia.ad.sdk.FunAdType;
import com.milavia.ad.sdk.internal.api.PidLoader;
import com.milavia.ad.sdk.internal.api.config.Ssp;
import com.milavia.ad.sdk.internal.api.ripper.RippedAd;
import com.milavia.ad.sdk.internal.api.utils.AdActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class StubPidLoader extends PidLoader {
    public static final long ANSWER_DELAY_MS = 100;
    public static final int ERR_NO_FILL = 204;
    public static final int ERR_SHOW = 500;

    static {
        AdActivityUtils.addAdPackage(StubPidLoader.class.getPackage().getName());
    }

    /**
     * The network's own page, where it plays an ad.
     */
    public static class AdPage extends Activity {
    }

    public final List<String> biddingNotices = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean hasInventory;
    private final double bidPrice;
    private int served;

    private StubPidLoader(Ssp.Pid pid, FunAdType.AdType adType, boolean hasInventory, double bidPrice) {
        super(pid, adType);
        this.hasInventory = hasInventory;
        this.bidPrice = bidPrice;
    }

    /**
     * Fills every load at bidPrice; 0 is an ad without a bidding price.
     */
    public static StubPidLoader fillsAt(Ssp.Pid pid, FunAdType.AdType adType, double bidPrice) {
        return new StubPidLoader(pid, adType, true, bidPrice);
    }

    public static StubPidLoader noFill(Ssp.Pid pid, FunAdType.AdType adType) {
        return new StubPidLoader(pid, adType, false, 0);
    }

    @Override
    protected void loadOnPlatform(Context context, FunAdSlot slot, LoadAnswer answer) {
        handler.postDelayed(() -> {
            if (hasInventory) {
                answer.filled(new RippedAd(getPid().pid + "#" + ++served), bidPrice);
            } else {
                answer.noFill(ERR_NO_FILL, "no fill");
            }
        }, ANSWER_DELAY_MS);
    }

    /**
     * An ad can't be shown on a page that is finishing.
     */
    @Override
    protected boolean showOnPlatform(Activity activity, ViewGroup container, RippedAd ad) {
        if (activity == null || activity.isFinishing()) {
            showFailed(ERR_SHOW, "page is finishing");
            return false;
        }
        adShown();
        return true;
    }

    public void click() {
        adClicked();
    }

    public void close() {
        adClosed();
    }

    public void skip() {
        videoSkipped();
    }

    public void completeVideo() {
        videoCompleted();
    }

    public void reward(int amount) {
        rewardVerified(true, amount);
    }

    @Override
    public void reportBiddingWin() {
        biddingNotices.add("win");
    }

    @Override
    public void reportBiddingFail(String platform, double winnerPrice) {
        biddingNotices.add("loss to " + platform + " at " + winnerPrice);
    }
}
