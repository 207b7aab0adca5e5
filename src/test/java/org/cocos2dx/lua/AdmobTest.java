/*
 * Checks showAdmob through SDKHelper on a started AppActivity, counting ad loads from the
 * RewardedAd log and replies from the bridge log. One ad is loaded at start, and each show answers
 * its own callback and loads another. A finishing activity gets code 300, and info without
 * admob_id gets no reply.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvolin.sdk.SDKHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobTest {
    private static final String AD_UNIT = "ca-app-pub-3940256099942544/5224354917";

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static List<String> loads() {
        return LuaLog.logged("RewardedAd", "loadAd ");
    }

    @Test
    public void eachShowPlaysARewardedAdAndTheNextLoadsANewOne() {
        assertEquals("preloaded at start", 1, loads().size());
        SDKHelper.showAdmob("{\"admob_id\":\"" + AD_UNIT + "\"}", 1);
        assertEquals("{\"code\":0}", LuaLog.reply(1));

        SDKHelper.showAdmob("{\"admob_id\":\"" + AD_UNIT + "\"}", 2);
        assertEquals("{\"code\":0}", LuaLog.reply(2));
        // The second load logged is the reload after the first show, for the same unit.
        assertEquals(AD_UNIT, loads().get(1));
    }

    @Test
    public void anAdThatFailsToShowIsNotReportedAsRewarded() {
        // After finish() the ad cannot be shown, so the reply carries 300 instead of 0.
        activity.finish();
        SDKHelper.showAdmob("{\"admob_id\":\"" + AD_UNIT + "\"}", 1);
        assertEquals("{\"code\":300}", LuaLog.reply(1));
    }

    @Test
    public void infoWithoutAdmobIdGetsNoReply() {
        SDKHelper.showAdmob("{}", 1);
        assertTrue(LuaLog.replies(1).isEmpty());
    }
}
