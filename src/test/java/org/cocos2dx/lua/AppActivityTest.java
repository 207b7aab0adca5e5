/*
 * Starts AppActivity from reset store state and checks the Google Play purchase report at start.
 * The global queryPurchaseCallback receives an empty owned list, and queryPurchase answers the
 * same to its own callback.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import com.dorvolin.sdk.SDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startConnectsGooglePlayAndReportsOwnedPurchases() throws Exception {
        Stores.reset();
        Robolectric.buildActivity(AppActivity.class).setup();

        // At start (onCreate) and again on resume.
        assertEquals("{\"purchases\":[],\"code\":0}", LuaLog.global("queryPurchaseCallback").get(0));
        SDKHelper.queryPurchase("", 7);
        assertEquals("{\"purchases\":[],\"code\":0}", LuaLog.reply(7));
    }
}
