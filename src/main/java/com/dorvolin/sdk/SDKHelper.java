/*
 * Routes each Lua call to one of seven static helpers and routes the activity's callbacks the same
 * way, so every forwarder depends on init having run first: before it, mActivity and every helper
 * field are null. Calling init again replaces every helper, and later calls and lifecycle events
 * then reach only the new instances, as OneStorePaymentTest does to switch stores. runOnGL and
 * callLuaStatic are the two ways back to Lua. Both post to the GL thread through mActivity, so an
 * answer is delivered after the current call returns, never inside it.
 */
package com.dorvolin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

import com.dorvolin.login.BaseLoginHelper;
import com.dorvolin.payment.BasePaymentHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * The static side that Lua reaches through Cocos2dxLuaJavaBridge.callStaticMethod. It holds one
 * instance of each helper, forwards every Lua call and the activity's lifecycle to them, and hands
 * their replies to Lua on the GL thread. A callback id of -1 means nobody waits.
 */
public class SDKHelper {
    /**
     * Each field is set only in init and read by the forwarders below, so all of them share the
     * activity and store chosen there.
     */
    private static Cocos2dxActivity mActivity;
    private static BaseLoginHelper mLoginHelper;
    private static BasePaymentHelper mPaymentHelper;
    private static EGOFirebaseAdmob mFirebaseAdmob;
    private static EGOFirebaseAnalytics mFirebaseAnalytics;
    private static EGOFirebaseCloundMessage mFirebaseCloundMessage;
    private static PermissionHelper mPermissionHelper;

    /**
     * Creates and starts every helper. paymentType chooses the store of this build.
     */
    public static void init(Cocos2dxActivity activity, BasePaymentHelper.PaymentType paymentType) {
        // mActivity is set before any helper starts, so anything posted through runOnGL or
        // callLuaStatic from then on has an activity to run on.
        mActivity = activity;
        mLoginHelper = new BaseLoginHelper();
        mLoginHelper.initSDK(activity);
        // getPayment picks the store's helper from paymentType. AppActivity passes the enum value
        // at the position stored in R.integer.payment_type.
        mPaymentHelper = BasePaymentHelper.getPayment(paymentType);
        mPaymentHelper.initSDK(activity);
        mFirebaseAdmob = new EGOFirebaseAdmob();
        mFirebaseAdmob.initSDK(activity);
        mFirebaseAnalytics = new EGOFirebaseAnalytics();
        mFirebaseAnalytics.initSDK(activity);
        mFirebaseCloundMessage = new EGOFirebaseCloundMessage();
        mFirebaseCloundMessage.initSDK(activity);
        mPermissionHelper = new PermissionHelper();
        mPermissionHelper.initActivity(activity);
        // The EGOAdjust instance is not kept: it gets the Application, and later deep links go to
        // the static appWillOpenUri.
        new EGOAdjust().initSDK(activity.getApplication());
    }

    /**
     * Hands json to the Lua function with that id. The function is not released, so a stored id
     * may be answered again.
     */
    public static void runOnGL(final int callback, final String json) {
        // An id of -1 returns before anything is posted, so a call such as logEvent(info, -1)
        // leaves no line in the bridge log.
        if (callback == -1) {
            return;
        }
        // The Lua call is posted to the GL thread, whatever thread the helper answered on;
        // callback and json are final so the Runnable sees the values passed in.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, json);
            }
        });
    }

    /**
     * Calls the global Lua function of that name with json.
     */
    public static void callLuaStatic(final String functionName, final String json) {
        // Unlike runOnGL there is no -1 check, so every call posts. AppActivityTest reads
        // queryPurchaseCallback this way after start.
        mActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionName, json);
            }
        });
    }

    public static boolean isApkInDebug(Context context) {
        // FLAG_DEBUGGABLE reflects the installed package's manifest, not a compile-time constant.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    //--------login----------------
    public static void checkSign(String params, int callback) {
        // params goes through unchanged. LoginTest shows that it carries login_type (1 or 2) and
        // that a request without one gets no reply.
        mLoginHelper.checkSign(params, callback);
    }

    public static void signIn(String params, int callback) {
        mLoginHelper.signIn(params, callback);
    }

    public static void signOut(String params, int callback) {
        mLoginHelper.signOut(params, callback);
    }

    //--------payment----------------
    public static void onLoginPayment(String payload, int callbackFunc) {
        // The Lua payload goes through unchanged, and the store helper chosen in init parses it,
        // so the same call answers differently for Google Play and ONE store.
        mPaymentHelper.onLoginPayment(payload, callbackFunc);
    }

    public static void queryProducts(String payload, int callbackFunc) {
        mPaymentHelper.queryProducts(payload, callbackFunc);
    }

    public static void onPayment(String payload, int callbackFunc) {
        mPaymentHelper.onPayment(payload, callbackFunc);
    }

    public static void queryPurchase(String payload, int callbackFunc) {
        mPaymentHelper.queryPurchase(payload, callbackFunc);
    }

    public static void consumePurchase(String payload, int callbackFunc) {
        mPaymentHelper.consumePurchase(payload, callbackFunc);
    }

    //--------ad, analytics, push----------------
    public static void showAdmob(String info, int callbackLua) {
        // info carries admob_id. AdmobTest shows code 0 for a shown ad and 300 when the activity
        // is finishing.
        mFirebaseAdmob.showAdmob(info, callbackLua);
    }

    public static void logEvent(String info, int nCallBack) {
        mFirebaseAnalytics.logEvent(info, nCallBack);
    }

    public static void changeSubscriptionStatus(String info, int callbackLua) {
        mFirebaseCloundMessage.changeSubscriptionStatus(info, callbackLua);
    }

    public static void getToken(String info, int callbackLua) {
        mFirebaseCloundMessage.getToken(info, callbackLua);
    }

    //--------permission----------------
    public static int checkAllPermission(int callback) {
        // This is the only forwarder that hands a value back to Lua directly instead of through a
        // callback.
        return mPermissionHelper.checkAllPermission(callback);
    }

    public static void startPermission(int callback) {
        mPermissionHelper.startPermission(callback);
    }

    //--------activity lifecycle----------------
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both helpers get every result, and each must pick out its own request codes (2000 for
        // Google sign-in, 1000 and 1001 for ONE store in the tests).
        mLoginHelper.onActivityResult(requestCode, resultCode, data);
        mPaymentHelper.onActivityResult(requestCode, resultCode, data);
    }

    public static void onResume() {
        // Only the payment helper hears onResume and onDestroy; GooglePlayPaymentTest shows a
        // resume reporting owned purchases to queryPurchaseCallback.
        mPaymentHelper.onResume();
    }

    public static void onDestroy() {
        mPaymentHelper.onDestroy();
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
