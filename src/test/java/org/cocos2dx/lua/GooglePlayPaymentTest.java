/*
 * Drives the Google Play payment helper through SDKHelper on a started AppActivity, with
 * BillingClient.setPaid deciding whether a purchase flow charges. Each test begins from
 * Stores.reset and a fresh activity, so the first queryPurchaseCallback report is of nothing
 * owned. A purchase is followed from onPayment through queryPurchase, consumePurchase and a
 * resume. The payload sent to onPayment must come back both as payload and inside purchaseData as
 * developerPayload.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.dorvolin.sdk.SDKHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {
    private static final String GEM_100 = "{\"product_id\":\"gem_100\",\"product_type\":\"inapp\",\"payload\":\"order-7\"}";
    private static final String NO_PURCHASES = "{\"purchases\":[],\"code\":0}";

    private ActivityController<AppActivity> controller;

    @Before
    public void start() throws Exception {
        Stores.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Buys gem_100 with the store set to charge, and answers the purchase that reached Lua. */
    private JSONObject buyGem100(int callback) throws Exception {
        // Until setPaid(true), the flow answers BillingResponseCode = 1 and no purchase.
        BillingClient.setPaid(true);
        SDKHelper.onPayment(GEM_100, callback);
        return new JSONObject(LuaLog.reply(callback)).getJSONArray("purchases").getJSONObject(0);
    }

    private static int skuQueries() {
        // Detail queries are counted by log line, which tells a cached lookup from a new query.
        return LuaLog.logged("BasePaymentHelper", "querySkuDetailsAsync").size();
    }

    @Test
    public void onLoginPaymentReportsNothingWhileConnected() {
        // The client is already connected from start, so onLoginPayment sends no reply.
        SDKHelper.onLoginPayment("", 1);
        assertTrue(LuaLog.replies(1).isEmpty());
    }

    @Test
    public void queryProductsCachesDetailsAndRejectsEmptyOrBadInput() {
        SDKHelper.queryProducts("{\"productIds\":[\"gem_100\",\"gem_500\"]}", 1);
        // A successful queryProducts sends Lua nothing; only failures reply, as the last two calls
        // show.
        assertTrue(LuaLog.replies(1).isEmpty());
        assertEquals(1, skuQueries());
        SDKHelper.onPayment(GEM_100, 2);
        assertEquals("cached details launch the flow without a new query", 1, skuQueries());
        // Even with cached details, the flow fails with code 1 while the store is not set to
        // charge.
        assertEquals("{\"code\":1,\"error_msg\":\"BillingResponseCode = 1\"}", LuaLog.reply(2));

        // An empty productIds list fails the same way as unparsable input.
        SDKHelper.queryProducts("{\"productIds\":[]}", 3);
        assertEquals("{\"code\":1,\"error_msg\":\"queryProducts  failed \"}", LuaLog.reply(3));
        SDKHelper.queryProducts("not json", 4);
        assertEquals("{\"code\":1,\"error_msg\":\"queryProducts  failed \"}", LuaLog.reply(4));
    }

    @Test
    public void purchaseIsPaidOnlyWhenTheStoreChargesAndCarriesThePayload() throws Exception {
        SDKHelper.onPayment(GEM_100, 1);
        assertEquals("{\"code\":1,\"error_msg\":\"BillingResponseCode = 1\"}", LuaLog.reply(1));
        // Without product_type and payload, the request fails before any flow starts.
        SDKHelper.onPayment("{\"product_id\":\"gem_100\"}", 2);
        assertEquals("{\"code\":1,\"error_msg\":\"onPayment  failed \"}", LuaLog.reply(2));

        JSONObject purchase = buyGem100(3);
        assertEquals("order-7", purchase.getString("payload"));
        assertEquals("gem_100", purchase.getString("product_id"));
        assertEquals("order-7", new JSONObject(purchase.getString("purchaseData")).getString("developerPayload"));
        assertTrue(purchase.getString("signature").length() > 0);
        // Here purchase_id is the order id, while the consume reply below puts the purchaseToken
        // under the same key.
        assertTrue(purchase.getString("purchase_id").startsWith("GPA."));

        // Buying gem_100 again while it is unconsumed gives code 7, already owned.
        SDKHelper.onPayment(GEM_100, 4);
        assertEquals("{\"code\":1,\"error_msg\":\"BillingResponseCode = 7\"}", LuaLog.reply(4));
    }

    @Test
    public void ownedPurchasesAreListedUntilConsumed() throws Exception {
        JSONObject purchase = buyGem100(1);
        SDKHelper.queryPurchase("", 2);
        assertEquals(purchase.toString(), new JSONObject(LuaLog.reply(2)).getJSONArray("purchases").getJSONObject(0).toString());

        // The consume reply lists only payload, product_id and the purchase token as purchase_id,
        // under the request's product_type.
        SDKHelper.consumePurchase(GEM_100, 3);
        String token = new JSONObject(purchase.getString("purchaseData")).getString("purchaseToken");
        assertEquals("{\"product_type\":\"inapp\",\"purchases\":[{\"payload\":\"order-7\",\"product_id\":\"gem_100\","
                + "\"purchase_id\":\"" + token + "\"}],\"code\":0}", LuaLog.reply(3));
        SDKHelper.queryPurchase("", 4);
        assertEquals(NO_PURCHASES, LuaLog.reply(4));
        // With nothing owned, no consume request is made and Lua gets no reply, unlike a failure,
        // which replies with code 1.
        SDKHelper.consumePurchase(GEM_100, 5);
        assertTrue("nothing owned: no request, no reply", LuaLog.replies(5).isEmpty());
    }

    @Test
    public void resumeReportsOwnedPurchasesToQueryPurchaseCallback() throws Exception {
        assertEquals(NO_PURCHASES, LuaLog.global("queryPurchaseCallback").get(0));
        JSONObject purchase = buyGem100(1);
        // pause then resume reaches the payment helper's onResume, whose latest report must now
        // hold the bought purchase.
        controller.pause().resume();
        String last = LuaLog.global("queryPurchaseCallback").get(LuaLog.global("queryPurchaseCallback").size() - 1);
        assertEquals(purchase.toString(), new JSONObject(last).getJSONArray("purchases").getJSONObject(0).toString());
    }
}
