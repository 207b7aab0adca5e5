/*
 * Connects Google Play Billing to the game's script layer. initSDK builds the BillingClient,
 * connects, and pushes owned purchases to a static script callback. Requests go through
 * executeServiceRequest, which runs them at once when connected or after a successful reconnect. A
 * purchase looks up cached SkuDetails; on a miss it queries them, and saveSkuDetail launches the
 * flow when the awaited product id arrives. Purchase results come back through
 * mPurchaseUpdateListener and processPurchases, which caches each Purchase by SKU so
 * consumePurchase can find its token. Every public request overwrites the single
 * mPurchaseCallbackFunc, so overlapping requests share one reply handle.
 */
package com.dorvolin.payment;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorvolin.sdk.SDKHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingPayment extends BasePaymentHelper {

    private BillingClient mBillingClient;
    /**
     * Last known purchases keyed by SKU. processPurchases fills this map, and consumePurchase
     * reads it to get the purchase token.
     */
    private HashMap<String, Purchase> mHashPurchase = new HashMap<>();
    /**
     * Product details keyed by SKU. Entries are added once and never replaced, and onPayment needs
     * one here to launch a purchase without a query round trip.
     */
    private HashMap<String, SkuDetails> mHashSkuDetails = new HashMap<>();
    /**
     * Set by onPayment and cleared once buyProduct's runnable launches the flow. saveSkuDetail
     * compares returned SKUs against it to start the purchase when the details arrive.
     */
    private String mBuyProductId = null; // 当前正在等待购买结果的商品id
    /**
     * Developer payload for the pending purchase. It is handed to GoogleBillingHookUtil just
     * before the flow is launched and then cleared.
     */
    private String mBuyDevPayload = null;


    @Override
    public void initSDK(Cocos2dxActivity activity) {
        this.mActivity = activity;
        // Results of every purchase flow arrive through mPurchaseUpdateListener, registered here.
        mBillingClient = BillingClient.newBuilder(this.mActivity)
                .setListener(mPurchaseUpdateListener)
                .enablePendingPurchases()
                .build();
        // mInitResult is set before the connection completes, so checkHasInit stays false until
        // setup succeeds and sets mBillingSupported.
        mInitResult = true;
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // A handle of -1 makes queryPurchase send the result to the static
                // queryPurchaseCallback instead of a per-call handle.
                queryPurchase("", -1);
            }
        });
    }

    @Override
    public void onResume() {
        // Refreshes owned purchases on every resume. With handle -1, the result goes to
        // queryPurchaseCallback.
        queryPurchase("", -1);
    }

    @Override
    public void onPayment(String payload, int callbackFunc) {
        // Stored before parsing, so a JSON failure is still reported to this caller.
        mPurchaseCallbackFunc = callbackFunc;
        try {
            // Expects the keys product_id, product_type and payload. A missing key throws
            // JSONException, and the caller gets code 1.
            JSONObject jsonObject = new JSONObject(payload);
            String product_id = jsonObject.getString("product_id");
            String product_type = jsonObject.getString("product_type");
            String devPayload = jsonObject.getString("payload");

            Log.d(TAG, "onPayment  devPayload  =  " + devPayload);
            Log.d(TAG, "onPayment  productType =  " + product_type);
            Log.d(TAG, "onPayment  productId   =  " + product_id);
            mBuyProductId = product_id;
            mBuyDevPayload = devPayload;
            SkuDetails skuDetails = mHashSkuDetails.get(product_id);
            // The purchase then starts from saveSkuDetail when the query returns this product id,
            // because mBuyProductId was set above.
            if (skuDetails == null ) { // 再次请求一遍sku
                final List<String> skuList = new ArrayList<>();
                skuList.add(product_id);
                queryProduct(skuList);
            } else {
                buyProduct(skuDetails);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showPaymentCallback("onPayment  failed ", 1);
        }
    }

    @Override
    public void consumePurchase(String payload, int callbackFunc) {
        // Stored before parsing, so a malformed payload is reported to this caller with code 1.
        mPurchaseCallbackFunc = callbackFunc;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            final String product_id = jsonObject.getString("product_id");
            final String devPayload = jsonObject.getString("payload");
            final String product_type = jsonObject.getString("product_type");
            Log.d(TAG, "consumePurchase  productId   =  " + product_id);
            SkuDetails skuDetails = mHashSkuDetails.get(product_id);
            Purchase purchase = mHashPurchase.get(product_id);

            // Consumption proceeds only when both details and a purchase are cached for the id;
            // otherwise the method returns without a reply.
            if (skuDetails != null && purchase != null) {
                String purchaseToken = purchase.getPurchaseToken();
                // The token comes from the cached Purchase, so queryPurchase or a completed
                // purchase must have filled mHashPurchase first.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setDeveloperPayload(devPayload)
                        .setPurchaseToken(purchaseToken)
                        .build();
                mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        Log.d(TAG, "consumePurchase result ==== code = " + result.getResponseCode());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            JSONObject consumeObject = new JSONObject();
                            try {
                                JSONArray jsonArray = new JSONArray();
                                JSONObject purchaseObject = new JSONObject();
                                purchaseObject.put("payload", devPayload);
                                purchaseObject.put("product_id", product_id);
                                // Here purchase_id carries the purchase token, whereas
                                // processPurchases puts the order id under the same key.
                                purchaseObject.put("purchase_id", purchaseToken);
                                jsonArray.put(purchaseObject);

                                consumeObject.put("product_type", product_type);
                                consumeObject.put("purchases", jsonArray);
                                consumeObject.put("code", 0);

                                String message = consumeObject.toString();
                                showPaymentCallback(message, 0);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                showPaymentCallback("failed", 1);
                            }

                        } else {
                            // The billing response code is forwarded as the error code and wrapped
                            // with error_msg "failed" by showPaymentCallback.
                            showPaymentCallback("failed", result.getResponseCode());
                        }
                    }
                });

            }


        } catch (JSONException e) {
            e.printStackTrace();
            showPaymentCallback("onPayment  failed ", 1);
        }
    }

    /**
     * 查询已经付钱的数据
     */
    @Override
    public void queryPurchase(String payload, final int callbackFunc) {
        mPurchaseCallbackFunc = callbackFunc;
        // The runnable is deferred when the client is disconnected. The handle check below
        // therefore reads mPurchaseCallbackFunc when the runnable runs, not when it is queued.
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();
                // Only in-app products are queried; subscriptions are not included.
                final Purchase.PurchasesResult purchasesResult =
                        mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                Log.d(
                        TAG,
                        "Querying purchases elapsed time:"
                                + (System.currentTimeMillis() - startTime)
                                + " ms");

                if (mBillingClient != null && purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Query inventory was successful.");
                    // Clearing first makes the cache match this query, so purchases consumed since
                    // the last query are dropped before processPurchases refills it.
                    mHashPurchase.clear();
                    if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        String luaCallback = "";
                        // A handle of -1, as passed by initSDK and onResume, sends the result to
                        // the static queryPurchaseCallback. Otherwise luaCallback stays empty and
                        // showPaymentCallback replies to the handle.
                        if (mPurchaseCallbackFunc == -1) {
                            luaCallback = "queryPurchaseCallback";
                        }
                        processPurchases(purchasesResult.getPurchasesList(), luaCallback);

                    } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        Log.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                        showPaymentCallback("failed ,user cancelled" , 1);
                    } else {
                        Log.d(TAG, "onPurchasesUpdated() got unknown resultCode: " + purchasesResult.getResponseCode());
                        showPaymentCallback("failed,error = " + purchasesResult.getResponseCode(), 1);
                    }

                } else {
                    Log.d(TAG, "Billing client was null or result code ( "
                            + purchasesResult.getResponseCode()
                            + " )was bad - quitting");
                    // A failed query replies with code 1, and the billing response code appears
                    // only in the message text.
                    showPaymentCallback("queryPurchase failed,code = " + purchasesResult.getResponseCode(), 1);
                }
            }
        };

        executeServiceRequest(queryToExecute);
    }

    @Override
    public void onLoginPayment(String payload, int callbackFunc) {
        mPurchaseCallbackFunc = callbackFunc;
        // mBillingClient exists only after initSDK, so calling this first fails with code 1.
        if (mBillingClient == null) {
            showPaymentCallback("failed init failed ", 1);
            return;
        }
        // Reconnects only when not connected. A successful setup sends nothing, so the handle
        // stays set until a later reply uses it.
        if (!mBillingSupported) {
            startServiceConnection(null);
        }
    }

    @Override
    public void queryProducts(String payload, int callbackFunc) {
        mPurchaseCallbackFunc = callbackFunc;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // Expects an object such as {"productIds":["gem_10","gem_50"]}, which queries both
            // SKUs in one request.
            JSONArray array = jsonObject.getJSONArray("productIds");
            List<String> productIds = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                productIds.add(array.getString(i));
            }
            queryProduct(productIds);

        } catch (JSONException e) {
            e.printStackTrace();
            showPaymentCallback("queryProducts  failed ", 1);
        }
    }

    private void queryProduct(final List<String> skuList) {
         // An empty list, such as productIds [], is reported as a failure with code 1 without
         // contacting the store.
         if (!skuList.isEmpty()) {
             Runnable queryToExecute = new Runnable() {
                 @Override
                 public void run() {
                     SkuDetailsParams params = SkuDetailsParams.newBuilder()
                             .setType(BillingClient.SkuType.INAPP)
                             .setSkusList(skuList)
                             .build();
                     Log.i(TAG, "querySkuDetailsAsync skuLit = " + skuList.toString());
                     // The response is handled by mSkuDetailsResponseListener, which caches the
                     // details.
                     mBillingClient.querySkuDetailsAsync(params, mSkuDetailsResponseListener);
                 }
             };
             executeServiceRequest(queryToExecute);

         } else {
             showPaymentCallback("queryProducts  failed ", 1);
         }

    }

    private void buyProduct(final  SkuDetails skuDetails) {
        Runnable buyToDo = new Runnable() {
            @Override
            public void run() {
                // The stored developer payload is passed with the client to GoogleBillingHookUtil
                // before the flow is launched.
                GoogleBillingHookUtil.doSetPayloadToBillingClient(mBillingClient, mBuyDevPayload);
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                mBillingClient.launchBillingFlow(mActivity, builder.build());
                // Clearing both fields stops a later product query for the same SKU from launching
                // a second flow through saveSkuDetail.
                mBuyDevPayload = null;
                mBuyProductId = null;
            }
        };
        executeServiceRequest(buyToDo);
    }

    private SkuDetails getSkuDetailByProduct(String product_id) {
        return mHashSkuDetails.get(product_id);
    }

    private void saveSkuDetail(List<SkuDetails> skuDetails) {
        for (SkuDetails skuDetail : skuDetails) {
            String sku = skuDetail.getSku();
            // An existing entry is kept, so a repeated query does not replace the cached details.
            if (mHashSkuDetails.get(sku) == null) {
                mHashSkuDetails.put(sku, skuDetail);
            }

            // 当前页面需要购买商品查询到信息后就调用购买请求。
            if (mBuyProductId != null && sku.equals(mBuyProductId)) {
                buyProduct(skuDetail);
            }
        }
    }

    /**
     * Requests never queue. Each one runs now or only after its own reconnection reports OK. On a
     * failed setup the handle gets code 1 and the runnable is dropped.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingSupported) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }


    // Work with purchases
    private void processPurchases(List<Purchase> purchasesList, String luaCallback) {
        // A null list is reported with code 1. An empty list still produces a success message with
        // an empty purchases array.
        if (purchasesList == null) {
            showPaymentCallback("failed processPurchases SIZE == 0", 1);
            return;
        }
        Log.d(TAG, "processPurchases: size = " + purchasesList.size());
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (Purchase purchase : purchasesList) {
                // A later purchase with the same SKU replaces the earlier one in the cache.
                mHashPurchase.put(purchase.getSku(), purchase);
                JSONObject purchaseObject = new JSONObject();
                purchaseObject.put("payload", purchase.getDeveloperPayload());
                purchaseObject.put("purchaseData", purchase.getOriginalJson());
                purchaseObject.put("product_id", purchase.getSku());
                purchaseObject.put("signature", purchase.getSignature());
                // Here purchase_id holds the order id, not the purchase token.
                purchaseObject.put("purchase_id", purchase.getOrderId());
                jsonArray.put(purchaseObject);
            }
            jsonObject.put("purchases", jsonArray);
            jsonObject.put("code", 0);
            String message = jsonObject.toString();
            Log.d(TAG, "processPurchases == " + message);
            // An empty luaCallback replies to the waiting handle. Otherwise the named static
            // function receives the same message through SDKHelper.callLuaStatic, and the handle
            // is left untouched.
            if (luaCallback.equals("")) {
                Log.d(TAG, "processPurchases luaCallback ===== ");
                showPaymentCallback(message, 0);
            } else {
                Log.d(TAG, "processPurchases luaStaticCallback ===== ");
                SDKHelper.callLuaStatic(luaCallback, message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            showPaymentCallback("failed", 1);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        // Each call registers a new listener, and the result arrives asynchronously.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The flag is set before executeOnSuccess runs, so any executeServiceRequest
                    // call inside that runnable runs at once instead of reconnecting again.
                    mBillingSupported = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // A failed setup drops executeOnSuccess and replies to the current handle with
                    // code 1.
                    showPaymentCallback("BillingClientStateListener connect failed  ", 1);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before it runs
                // its request.
                mBillingSupported = false;
                showPaymentCallback("BillingClientStateListener connect failed  ", 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}


    /**
     * Receives the results of flows started by buyProduct, and also purchase updates the client
     * delivers on its own.
     */
    private PurchasesUpdatedListener mPurchaseUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            if (billingResult == null) {
                Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
                showPaymentCallback("onPurchasesUpdated: null BillingResult", 1);
                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, "onPurchasesUpdated: responseCode:" + responseCode + ", debugMessage:" + debugMessage);
            switch (responseCode) {

                case BillingClient.BillingResponseCode.OK:
                    // An empty luaCallback sends the purchase list to the handle stored by
                    // onPayment through showPaymentCallback.
                    processPurchases(purchases, "");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.e(TAG, "onPurchasesUpdated: The user already owns this item");
                    showPaymentCallback("BillingResponseCode = " + responseCode, 1);
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                    );
                    showPaymentCallback("BillingResponseCode = " + responseCode, 1);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    showPaymentCallback("BillingResponseCode = " + responseCode, 1);
                    break;
                // Any other code is only logged, which leaves the handle set for a later reply.
                default:
                    break;
            }
        }
    };

    /// 商品信息查询响应
    private SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult == null) {
                Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                showPaymentCallback("queryProducts  failed billingResult == null", 1);

                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    // An OK response with no list is treated as a failure and gets code 1.
                    if (skuDetailsList == null) {
                        Log.w(TAG, "queryProducts onSkuDetailsResponse: null SkuDetails list");
                        showPaymentCallback("queryProducts failed  skuDetailsList == null", 1);
                    } else {
                        // On success the details are only cached, and a pending purchase may
                        // start; no reply goes to the handle.
                        saveSkuDetail(skuDetailsList);
                        Log.i(TAG, "queryProducts onSkuDetailsResponse: count " + skuDetailsList.size());
                    }
                    break;
                // All of these failure codes reply with code 1, with the response code appended to
                // the message text.
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                    Log.e(TAG, "queryProducts onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    showPaymentCallback("queryProducts SkuDetailsResponseListener  onSkuDetailsResponse == null" + responseCode, 1);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "queryProducts onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    showPaymentCallback("queryProducts SkuDetailsResponseListener  onSkuDetailsResponse == null" + responseCode, 1);
                    break;
                default:
                    Log.wtf(TAG, "queryProducts onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    showPaymentCallback("queryProducts SkuDetailsResponseListener  onSkuDetailsResponse == null" + responseCode, 1);
                    break;
            }
        }
    };
}
