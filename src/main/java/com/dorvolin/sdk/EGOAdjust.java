/*
 * Reports app events to Adjust for a game layer that passes its requests as JSON strings. initSDK
 * must run once with the Application before trackEvent or appWillOpenUri, because both call the
 * static Adjust API directly. The build type checked in initSDK decides whether events go to the
 * sandbox or the production environment.
 */
package com.dorvolin.sdk;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class EGOAdjust {

    public EGOAdjust() {

    }

    public void initSDK(Application instance) {
        Log.d("EGOAdjust", "init Adjust");

        String environment;
        if (SDKHelper.isApkInDebug(instance.getApplicationContext())) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }
        else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }

        AdjustConfig config = new AdjustConfig(instance, "YOUR_ADJUST_APP_TOKEN", environment);
        Adjust.onCreate(config);
    }

    public static void trackEvent(String info) {
        try {
            JSONObject jsonInfo = new JSONObject(info);
            // eventName is required: a missing key throws JSONException, which is only printed, so
            // no event is tracked.
            String event_token = jsonInfo.getString("eventName");
            double price = jsonInfo.optDouble("price", 0);
            String currency = jsonInfo.optString("currency", "");
            String orderId = jsonInfo.optString("orderId", "");

            Log.d("EGOAdjust", "event_token === " + event_token);
            final AdjustEvent adjustEvent = new AdjustEvent(event_token);

            if (orderId.length() > 0) {
                adjustEvent.setOrderId(orderId);
            }

            // Revenue needs both a positive price and a currency. Price 0.99 with currency USD
            // attaches revenue, while 0.99 with no currency still tracks the event but without
            // revenue.
            if (price > 0 && currency.length() > 0)  {
                Log.d("EGOAdjust", "currency === " + currency + " ,  price === " + price);
                adjustEvent.setRevenue(price, currency);
            }

            Adjust.trackEvent(adjustEvent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void appWillOpenUri(Uri uri, Context context)
    {
        Adjust.appWillOpenUrl(uri, context);
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

}
