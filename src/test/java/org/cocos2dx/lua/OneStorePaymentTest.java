/*
 * Runs the ONE store payment helper through SDKHelper, answering each store activity with
 * RESULT_OK through receiveResult. Starting the helper opens the store's login activity (request
 * code 1000), and until that is answered, billing is unsupported and onPayment fails.
 * signInToStore answers the login and checks onLoginPayment; buyGem100 answers the purchase
 * activity (1001) and returns the purchase that reached Lua. The tests cover login, a purchase
 * carrying its payload, the owned list around a consume, and reconnecting after destroy.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorvolin.payment.BasePaymentHelper.PaymentType;
import com.dorvolin.sdk.SDKHelper;
import com.onestore.iap.api.PurchaseClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** As a ONE store build runs: AppActivity is started, then the helpers are started for ONE store. */
@RunWith(RobolectricTestRunner.class)
public class OneStorePaymentTest {
    private static final String GEM_100 = "{\"product_id\":\"gem_100\",\"product_type\":\"inapp\",\"payload\":\"order-9\"}";

    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        Stores.reset();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // This second init runs after AppActivity's own Google Play init, so from here on every
        // call and lifecycle event reaches the ONE store helper.
        SDKHelper.init(activity, PaymentType.PAYMENT_TYPE_ONE_STORE);
    }

    /** Answers the store activity that was opened last with RESULT_OK, and tells its request code. */
    private int storeAnswers() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        return started.requestCode;
    }

    private void signInToStore() {
        assertEquals(1000, storeAnswers());
        // After the login result, onLoginPayment only confirms it with code 0.
        SDKHelper.onLoginPayment("", 90);
        assertEquals("{\"code\":0}", LuaLog.reply(90));
    }

    private JSONObject buyGem100(int callback) throws Exception {
        SDKHelper.onPayment(GEM_100, callback);
        assertEquals(1001, storeAnswers());
        return new JSONObject(LuaLog.reply(callback)).getJSONArray("purchases").getJSONObject(0);
    }

    @Test
    public void startOpensTheStoreLoginAndOnLoginPaymentThenSucceeds() {
        // peek leaves the login request for signInToStore to take.
        ShadowActivity.IntentForResult login = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(PurchaseClient.LOGIN_ACTION, login.intent.getAction());
        signInToStore();

        SDKHelper.onLoginPayment("", 1);
        assertEquals("{\"code\":0}", LuaLog.reply(1));
        // The second onLoginPayment answers code 0 and starts no activity.
        assertNull("no second billing check opens anything", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void purchaseNeedsBillingAndCarriesThePayload() throws Exception {
        SDKHelper.onPayment(GEM_100, 1);
        // Before the login activity is answered, billing is unsupported and the payment fails at
        // once.
        assertEquals("{\"code\":1,\"error_msg\":\"mBillingSupported == false\"}", LuaLog.reply(1));

        signInToStore();
        JSONObject purchase = buyGem100(2);
        assertEquals("order-9", purchase.getString("payload"));
        assertEquals("gem_100", purchase.getString("product_id"));
        // For ONE store, purchase_id is the purchaseId inside purchaseData.
        assertEquals(purchase.getString("purchase_id"), new JSONObject(purchase.getString("purchaseData")).getString("purchaseId"));
    }

    @Test
    public void ownedPurchasesAreListedUntilConsumed() throws Exception {
        signInToStore();
        JSONObject purchase = buyGem100(1);
        // The request names product_type, and the reply repeats it.
        SDKHelper.queryPurchase("{\"product_type\":\"inapp\"}", 2);
        assertEquals("{\"product_type\":\"inapp\",\"purchases\":[" + purchase + "],\"code\":0}", LuaLog.reply(2));

        SDKHelper.consumePurchase(GEM_100, 3);
        // The consume reply keeps payload, product_id and the same purchase_id.
        assertEquals("{\"product_type\":\"inapp\",\"purchases\":[{\"payload\":\"order-9\",\"product_id\":\"gem_100\","
                + "\"purchase_id\":\"" + purchase.getString("purchase_id") + "\"}],\"code\":0}", LuaLog.reply(3));
        SDKHelper.queryPurchase("{\"product_type\":\"inapp\"}", 4);
        assertEquals("{\"product_type\":\"inapp\",\"purchases\":[],\"code\":0}", LuaLog.reply(4));
        // Consuming an unowned product replies with code 1 and RESULT_ITEM_NOT_OWNED, whereas
        // Google Play sends no reply.
        SDKHelper.consumePurchase("{\"product_id\":\"gem_500\",\"product_type\":\"inapp\"}", 5);
        assertEquals("{\"code\":1,\"error_msg\":\"RESULT_ITEM_NOT_OWNED\"}", LuaLog.reply(5));
    }

    @Test
    public void destroyEndsTheClientAndOnLoginPaymentConnectsAgain() {
        signInToStore();
        // destroy reaches SDKHelper.onDestroy and ends the store client, so billing is unsupported
        // again.
        controller.pause().stop().destroy();
        SDKHelper.onPayment(GEM_100, 1);
        assertEquals("{\"code\":1,\"error_msg\":\"mBillingSupported == false\"}", LuaLog.reply(1));

        // onLoginPayment connects again and answers code 0; the next started activity is the
        // purchase, so no new login activity was opened.
        SDKHelper.onLoginPayment("", 2);
        assertEquals("{\"code\":0}", LuaLog.reply(2));
        SDKHelper.onPayment(GEM_100, 3);
        assertEquals(PurchaseClient.PURCHASE_ACTION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
