/*
 * Defines a common base for store payment back ends. getPayment picks a concrete helper by
 * PaymentType, and the caller must run initSDK before any other request. Each request method
 * stores its callback handle in mPurchaseCallbackFunc. Subclasses reply through
 * showPaymentCallback, which sends the message to that handle through SDKHelper.runOnGL and then
 * resets the handle to -1, so each handle gets one reply.
 */
package com.dorvolin.payment;

import android.content.Intent;

import com.dorvolin.sdk.SDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BasePaymentHelper {
    protected static final String TAG = BasePaymentHelper.class.getSimpleName();
    protected Cocos2dxActivity mActivity;
    /**
     * Handle of the waiting script callback; -1 means no caller is waiting.
     */
    protected int mPurchaseCallbackFunc = -1;

    protected boolean mInitResult = false;
    protected boolean mBillingSupported = false;

    /// 返回PaymentType对应的BasePaymentHelper对象
    public static BasePaymentHelper getPayment(PaymentType paymentType) {
        if (paymentType == PaymentType.PAYMENT_TYPE_GOOGLE_BILLING) {
            return new GoogleBillingPayment();
        } else if (paymentType == PaymentType.PAYMENT_TYPE_ONE_STORE) {
            return new OneStorePayment();
        }
        // Returned for any other value, including a null argument.
        return null;
    }

    /// 初始化SDK
    public abstract void initSDK(Cocos2dxActivity activity);

    public void  onResume(){};
    public void onDestroy() {};

    public abstract void onPayment(String payload, int callbackFunc);

    /// 消耗商品
    public abstract void consumePurchase(String payload, int callbackFunc);

    /// 查询已经购买的商品。
    public abstract void queryPurchase(String payload, int callbackFunc);

    public abstract void onLoginPayment(String payload, int callbackFunc);


    public abstract void queryProducts(String payload, int callbackFunc);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * True only when initialisation has run and the store service has reported billing as
     * available.
     */
    public boolean checkHasInit() {
        return mInitResult && mBillingSupported;
    }


    public enum PaymentType {
        PAYMENT_TYPE_ONE_STORE(0),      // 韩国one store
        PAYMENT_TYPE_GOOGLE_BILLING(1),    // google play billing
        ;
        
        PaymentType(int value) {
            this.value = value;
        }
        private int value;
    }

    /**
     * A nonzero code wraps the text, so showPaymentCallback("failed", 3) sends a JSON object with
     * code 3 and error_msg "failed". Code 0 sends the message unchanged.
     */
    protected void showPaymentCallback(String message, int code) {
        if (code != 0) {
            JSONObject errorObject = new JSONObject();
            try {
                errorObject.put("code", code);
                errorObject.put("error_msg", message);
                message = errorObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SDKHelper.runOnGL(mPurchaseCallbackFunc, message);
        mPurchaseCallbackFunc = -1;
    }



}
