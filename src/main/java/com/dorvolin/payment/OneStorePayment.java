/*
 * Connects a Cocos2d-x game to the ONE store in-app purchase client so it can check readiness, log
 * in, buy, list and consume items. initSDK and initWithCallback build a PurchaseClient and connect
 * it, and mServiceConnectionListener then runs the billing-support check, whose listener sets
 * mBillingSupported and may start the login flow. onPayment and queryPurchase refuse to run until
 * mBillingSupported is true. Purchases and query results are cached by product id in
 * mHashPurchaseDatas, and consumePurchase later looks them up there. Every request stores its
 * callback id in the shared mPurchaseCallbackFunc, so whichever asynchronous result arrives next
 * goes to the most recent caller. Purchase and login screens return through onActivityResult,
 * which must be forwarded to this class for their listeners to fire.
 */
package com.dorvolin.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorvolin.sdk.SDKHelper;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description : ONE STORE 支付 。
 */
public class OneStorePayment extends BasePaymentHelper{
    /**
     * API version passed as the first argument of every PurchaseClient call in this class.
     */
    private static final int IAP_API_VERSION = 5;
    /**
     * The two request codes are passed to launchLoginFlowAsync and launchPurchaseFlowAsync, and
     * onActivityResult switches on them to decide whether the returned intent is login data or
     * purchase data.
     */
    private static final int REQUEST_CODE_FOR_LOGIN = 1000;
    private static final int REQUEST_CODE_FOR_PURCHASE = 1001;

    /**
     * Passed to the PurchaseClient constructor each time initWithCallback builds a new client.
     */
    private final String mPublicKey = "YOUR_ONESTORE_PUBLIC_KEY";
    private PurchaseClient mPurchaseClient;
    /**
     * Cache of purchase records keyed by product id, filled by savePurchaseData from purchase and
     * query results and read by consumePurchase; a second record for the same product replaces the
     * first.
     */
    private HashMap<String,PurchaseData> mHashPurchaseDatas = new HashMap<String, PurchaseData>();

    /**
     * Stores the activity and starts the connection with -1, which leaves mPurchaseCallbackFunc
     * unchanged, so the connection and billing results go to whatever callback id it already
     * holds.
     */
    @Override
    public void initSDK(Cocos2dxActivity activity) {
        this.mActivity = activity;
        initWithCallback(-1);
    }

    /**
     * Moves the client one readiness stage forward per call and reports to callbackFunc. For
     * example, called before the connection completes, mInitResult is false, so initWithCallback
     * stores callbackFunc and reconnects; onConnected then runs the billing check with -1, so the
     * billing listener's result reaches this same callbackFunc.
     */
    @Override
    public void onLoginPayment(final String args, final int callbackFunc) {
        JSONObject json = new JSONObject();
        // Without an activity nothing can run, so code 1 is sent straight to callbackFunc through
        // SDKHelper.runOnGL, bypassing mPurchaseCallbackFunc.
        if (mActivity == null){
            try {
                json.put("code", 1);
                json.put("error_msg", "sdk unInit");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SDKHelper.runOnGL(callbackFunc, json.toString());
            Log.d(TAG, "onLoginPayment  1111");
            return;
        }
        if (!mInitResult){
            Log.d(TAG, "onLoginPayment 2222");
            initWithCallback(callbackFunc);
        }
        else if (!mBillingSupported){
            Log.d(TAG, "onLoginPayment 333");
            checkBillingSupportedAndLoadPurchases(callbackFunc);
        } else{
            try {
                json.put("code", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onLoginPayment 4444");
            SDKHelper.runOnGL(callbackFunc, json.toString());
        }
    }

    /**
     * Hands the returned intent to the client so the pending purchase or login listener receives
     * the outcome. A result other than RESULT_OK is only logged, and request codes other than the
     * two constants are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_FOR_PURCHASE:
                if (resultCode == Activity.RESULT_OK) {
                    if (!mPurchaseClient.handlePurchaseData(data)) {
                        Log.e(TAG, "onActivityResult handlePurchaseData false ");
                    }
                } else {
                    Log.e(TAG, "onActivityResult user canceled");
                }
                break;
            case REQUEST_CODE_FOR_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    if (!mPurchaseClient.handleLoginData(data)) {
                        Log.e(TAG, "onActivityResult handleLoginData false ");
                    }
                } else {
                    Log.e(TAG, "onActivityResult user canceled");
                }
                break;
        }
    }

    /**
     * Expects args as JSON with product_id, product_type and payload. A missing key or malformed
     * JSON throws inside the runnable and is reported as "failed" with status 1.
     */
    @Override
    public void onPayment(final String args, int purchaseCallbackFunc) {
        // Stored before the billing check so the refusal below also reaches this caller.
        mPurchaseCallbackFunc = purchaseCallbackFunc;
        if (!mBillingSupported) {
            Log.d(TAG, "PurchaseClient is not initialized");
            showPaymentCallback("mBillingSupported == false",1);
            return;
        }
        Log.d(TAG, "launchPurchaseFlowAsync  args  =  " + args);
        // The purchase flow is started on the UI thread because it opens a screen from mActivity
        // whose result comes back through onActivityResult with REQUEST_CODE_FOR_PURCHASE.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jsonObject = new JSONObject(args);
                    String productId = jsonObject.getString("product_id");
                    String productType = jsonObject.getString("product_type");
                    String devPayload = jsonObject.getString("payload");

                    Log.d(TAG, "launchPurchaseFlowAsync  devPayload  =  " + devPayload);
                    Log.d(TAG, "launchPurchaseFlowAsync  productType =  " + productType);
                    Log.d(TAG, "launchPurchaseFlowAsync  productId   =  " + productId);

                    mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, mActivity,
                            REQUEST_CODE_FOR_PURCHASE, productId, "", productType, devPayload, "", false,
                            new PurchaseClient.PurchaseFlowListener() {
                                @Override
                                public void onSuccess(PurchaseData purchaseData) {
                                    Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
                                    savePurchaseData(purchaseData);
                                    JSONObject json = new JSONObject();
                                    try {
                                        JSONArray purchaseArray = new JSONArray();
                                        JSONObject purchaseObject = new JSONObject();
                                        purchaseObject.put("payload", purchaseData.getDeveloperPayload());
                                        purchaseObject.put("purchaseData", purchaseData.getPurchaseData());
                                        purchaseObject.put("product_id", purchaseData.getProductId());
                                        purchaseObject.put("signature", purchaseData.getSignature());
                                        purchaseObject.put("purchase_id", purchaseData.getPurchaseId());
                                        purchaseArray.put(purchaseObject);
                                        json.put("purchases", purchaseArray);
                                        json.put("code", 0);
                                        String purchases = json.toString();
                                        showPaymentCallback(purchases,0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showPaymentCallback("failed",1);
                                    }
                                }

                                @Override
                                public void onError(IapResult iapResult) {
                                    Log.e(TAG, "launchPurchaseFlowAsync onError, " + iapResult.toString());
                                    showPaymentCallback(iapResult.toString(),1);
                                }

                                @Override
                                public void onErrorRemoteException() {
                                    Log.e(TAG, "launchPurchaseFlowAsync onError, 无法连接ONE store服务 ");
                                    showPaymentCallback("onErrorRemoteException",1);
                                }

                                @Override
                                public void onErrorSecurityException() {
                                    Log.e(TAG, "launchPurchaseFlowAsync onError, 应用状态异常下请求支付 ");
                                    showPaymentCallback("onErrorSecurityException",1);
                                }

                                // After reporting the error, the ONE store update or install
                                // screen is opened.
                                @Override
                                public void onErrorNeedUpdateException() {
                                    Log.e(TAG, "launchPurchaseFlowAsync onError, 需要更新ONE store客户端");
                                    showPaymentCallback("onErrorNeedUpdateException",1);
                                    updateOrInstallOneStoreService();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    showPaymentCallback("failed",1);
                }
            }
        });
    }

    /**
     * Receives the outcome of PurchaseClient.connect. Success marks the client initialised and
     * immediately checks billing support, passing -1 so the stored callback id is kept.
     */
    PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected success");
            mInitResult = true;
            checkBillingSupportedAndLoadPurchases(-1);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Service disconnected");
            mInitResult = false;
            showPaymentCallback("Service disconnected",1);
        }

        // Only marks the client uninitialised and opens the update flow; no result is sent to the
        // callback from this branch.
        @Override
        public void onErrorNeedUpdateException() {
            mInitResult = false;
            updateOrInstallOneStoreService();
        }
    };

    /**
     * Receives the result of isBillingSupportedAsync and is the only code that sets
     * mBillingSupported to true. That flag gates onPayment and queryPurchase.
     */
    PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "isBillingSupportedAsync onSuccess");
            mBillingSupported = true;
            JSONObject json = new JSONObject();

            try {
                json.put("code", 0);
                String result = json.toString();
                showPaymentCallback(result, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            mBillingSupported = false;
            Log.e(TAG, "isBillingSupportedAsync onError, " + iapResult.toString());
            showPaymentCallback(iapResult.toString(), 1);
            // When the store reports that login is needed, the failure is reported first and the
            // login flow then starts with -1. Its outcome therefore becomes a second result sent
            // to the same stored callback. Login success does not rerun this check, so
            // mBillingSupported stays false until checkBillingSupportedAndLoadPurchases runs
            // again, for example through onLoginPayment.
            if (IapResult.RESULT_NEED_LOGIN == iapResult){
                loadLoginFlow("", -1);
            }
        }

        @Override
        public void onErrorRemoteException() {
            mBillingSupported = false;
            Log.e(TAG, "isBillingSupportedAsync onError, 无法连接ONE STORE服务");
            showPaymentCallback("onErrorRemoteException", 1);
        }

        @Override
        public void onErrorSecurityException() {
            mBillingSupported = false;
            Log.e(TAG, "isBillingSupportedAsync onError, 应用状态异常下请求支付");
            showPaymentCallback("onErrorSecurityException", 1);
        }

        @Override
        public void onErrorNeedUpdateException() {
            mBillingSupported = false;
            Log.e(TAG, "isBillingSupportedAsync onError, 需要更新ONE STORE客户端");
            showPaymentCallback("onErrorNeedUpdateException", 1);
            updateOrInstallOneStoreService();
        }
    };

    @Override
    public void queryProducts(String productIdentifiers, int callbackFunc) {

    }

    /**
     * Turns a query result into {"product_type","purchases":[...],"code":0} and caches each record
     * so it can be consumed later. An empty list still succeeds, with "purchases":[].
     */
    PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            JSONObject json = new JSONObject();
            try {
                JSONArray purchaseArray = new JSONArray();
                for (PurchaseData vo : purchaseDataList) {
                    JSONObject purchaseObject = new JSONObject();
                    purchaseObject.put("payload", vo.getDeveloperPayload());
                    purchaseObject.put("purchaseData", vo.getPurchaseData());
                    purchaseObject.put("product_id", vo.getProductId());
                    purchaseObject.put("signature", vo.getSignature());
                    purchaseObject.put("purchase_id", vo.getPurchaseId());
                    savePurchaseData(vo);
                    purchaseArray.put(purchaseObject);
                }
                json.put("product_type", productType);
                json.put("purchases", purchaseArray);
                json.put("code", 0);
                String purchases = json.toString();
                showPaymentCallback(purchases, 0);
            } catch (JSONException e) {
                e.printStackTrace();
                showPaymentCallback("failed",1);
            }
        }
        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "launchPurchaseFlowAsync onError, " + iapResult.toString());
            showPaymentCallback(iapResult.toString(), 1);
        }
        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 无法连接ONE store服务 ");
            showPaymentCallback("onErrorRemoteException", 1);
        }
        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "launchPurchaseFlowAsync onError, 应用状态异常下请求支付 ");
            showPaymentCallback("onErrorSecurityException", 1);
        }
        @Override
        public void onErrorNeedUpdateException() {
            // Unlike the purchase and billing listeners, this branch does not open the update
            // flow.
            Log.e(TAG, "launchPurchaseFlowAsync onError, 需要更新ONE store客户端");
            showPaymentCallback("onErrorNeedUpdateException", 1);
        }
    };

    /**
     * Reports only the login outcome and sets neither readiness flag, so callers must run the
     * billing check again afterwards.
     */
    PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            JSONObject json = new JSONObject();

            try {
                json.put("code", 0);
                String result = json.toString();
                showPaymentCallback(result, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "LoginFlowListener onError, " + iapResult.toString());
            showPaymentCallback(iapResult.toString(), 1);
        }

        @Override
        public void onErrorRemoteException() {
            Log.e(TAG, "LoginFlowListener onError, 无法连接ONE store服务 ");
            showPaymentCallback("onErrorRemoteException", 1);
        }

        @Override
        public void onErrorSecurityException() {
            Log.e(TAG, "LoginFlowListener onError, 应用状态异常下请求支付 ");
            showPaymentCallback("onErrorSecurityException", 1);
        }

        @Override
        public void onErrorNeedUpdateException() {
            Log.e(TAG, "LoginFlowListener onError, 需要更新ONE store客户端");
            showPaymentCallback("onErrorNeedUpdateException", 1);
            updateOrInstallOneStoreService();
        }
    };

    public void initWithCallback(int purchaseCallbackFunc){
        // -1 means "keep the current callback id"; any other value replaces it.
        if (purchaseCallbackFunc != -1)
            mPurchaseCallbackFunc = purchaseCallbackFunc;
        // A new client is built on every call, after the previous one is terminated. The
        // connection result arrives in mServiceConnectionListener.
        if (mPurchaseClient != null)
            mPurchaseClient.terminate();
        mPurchaseClient = new PurchaseClient(mActivity, mPublicKey);
        mPurchaseClient.connect(mServiceConnectionListener);
    }

    /**
     * Resets both readiness flags so the checks in onLoginPayment start over from reconnecting.
     * The client is then dropped, so a new one must be built through initWithCallback before
     * further calls.
     */
    public void onDestroy() {
        mInitResult = false;
        mBillingSupported = false;
        mPurchaseClient.terminate();
        mPurchaseClient = null;
    }

    /**
     * Only requires that a client exists, not the readiness flags, because the billing check sends
     * callers here when login is needed. The flow runs on the UI thread and returns through
     * onActivityResult with REQUEST_CODE_FOR_LOGIN.
     */
    private void loadLoginFlow(String arg, int purchaseCallbackFunc) {
        if (purchaseCallbackFunc != -1)
            mPurchaseCallbackFunc = purchaseCallbackFunc;
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            showPaymentCallback("mPurchaseClient == null", 1);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, mActivity, REQUEST_CODE_FOR_LOGIN, mLoginFlowListener);
            }
        });
    }

    /**
     * Expects args as JSON with product_type. Results arrive in mQueryPurchaseListener, which also
     * refreshes the purchase cache.
     */
    @Override
    public void queryPurchase(final String args, int callbackFunc) {
        mPurchaseCallbackFunc = callbackFunc;
        if (!mBillingSupported) {
            Log.d(TAG, "PurchaseClient is not initialized");
            showPaymentCallback("mPurchaseClient == null", 1);

            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(args);
                    String productType = jsonObject.getString("product_type");
                    mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, mQueryPurchaseListener);
                } catch (JSONException e) {
                    e.printStackTrace();
                    showPaymentCallback("failed",1);
                }
            }
        });
    }

    /**
     * Expects args with product_id and product_type. The record to consume comes from
     * mHashPurchaseDatas, so only products bought or returned by queryPurchase since this object
     * was created can be found there.
     */
    @Override
    public void consumePurchase(final String args, int callbackFunc) {
        mPurchaseCallbackFunc = callbackFunc;

        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(args);
                    String productId = jsonObject.getString("product_id");
                    // Declared final because the consume listener below includes it in its reply.
                    final String productType = jsonObject.getString("product_type");

                    Log.d(TAG, "launchPurchaseFlowAsync  productId   =  " + productId);
                    // Returns null for a product id that was never cached.
                    PurchaseData purchaseData = getPurchaseDataByID(productId);
                    mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
                        @Override
                        public void onSuccess(PurchaseData purchaseData) {
                            // The reply carries payload, product_id and purchase_id, but not
                            // purchaseData or signature, and echoes the requested product_type.
                            JSONObject json = new JSONObject();
                            try {
                                JSONArray purchaseArray = new JSONArray();
                                JSONObject purchaseObject = new JSONObject();
                                purchaseObject.put("payload", purchaseData.getDeveloperPayload());
                                purchaseObject.put("product_id", purchaseData.getProductId());
                                purchaseObject.put("purchase_id", purchaseData.getPurchaseId());
                                purchaseArray.put(purchaseObject);
                                json.put("product_type", productType);
                                json.put("purchases", purchaseArray);
                                json.put("code", 0);
                                String purchases = json.toString();
                                showPaymentCallback(purchases,0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showPaymentCallback("failed",1);
                            }
                        }

                        @Override
                        public void onError(IapResult iapResult) {
                            Log.e(TAG, "launchPurchaseFlowAsync onError, " + iapResult.toString());
                            showPaymentCallback(iapResult.toString(),1);
                        }

                        @Override
                        public void onErrorRemoteException() {
                            Log.e(TAG, "launchPurchaseFlowAsync onError, 无法连接ONE store服务 ");
                            showPaymentCallback("onErrorRemoteException",1);
                        }

                        @Override
                        public void onErrorSecurityException() {
                            Log.e(TAG, "launchPurchaseFlowAsync onError, 应用状态异常下请求支付 ");
                            showPaymentCallback("onErrorSecurityException",1);
                        }

                        @Override
                        public void onErrorNeedUpdateException() {
                            Log.e(TAG, "launchPurchaseFlowAsync onError, 需要更新ONE store客户端");
                            showPaymentCallback("onErrorNeedUpdateException",1);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showPaymentCallback("failed",1);
                }
            }
        });
    }

    /**
     * Despite its name, this only asks whether billing is supported; purchases are listed
     * separately through queryPurchase. A value other than -1 replaces the stored callback id, and
     * the result arrives in mBillingSupportedListener.
     */
    private void checkBillingSupportedAndLoadPurchases(int purchaseCallbackFunc) {

        Log.d(TAG, "checkBillingSupportedAndLoadPurchases()");
        if (purchaseCallbackFunc != -1)
            mPurchaseCallbackFunc = purchaseCallbackFunc;
        if (mPurchaseClient == null) {
            Log.d(TAG, "PurchaseClient is not initialized");
            showPaymentCallback("mPurchaseClient == null", 1);
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
            }
        });
    }

    /**
     * Runs on the UI thread because launchUpdateOrInstallFlow opens a screen from mActivity.
     */
    private void updateOrInstallOneStoreService() {
        Log.d(TAG, "updateOrInstallOneStoreService");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PurchaseClient.launchUpdateOrInstallFlow(mActivity);
            }
        });
    }

    private PurchaseData getPurchaseDataByID(String productId){
        return mHashPurchaseDatas.get(productId);
    }

    /**
     * Null records are ignored. A record whose product id is already cached replaces the earlier
     * one, so only the latest purchase of each product is kept.
     */
    private void savePurchaseData(PurchaseData purchaseData){
        if (purchaseData == null)
            return;
        String productId = purchaseData.getProductId();
        mHashPurchaseDatas.put(productId, purchaseData);
    }
}
