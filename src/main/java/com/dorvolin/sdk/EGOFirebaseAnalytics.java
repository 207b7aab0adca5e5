/*
 * Forwards named events from the game's JSON requests to Firebase Analytics. initSDK must run
 * first, because logEvent uses the FirebaseAnalytics instance it creates.
 */
package com.dorvolin.sdk;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class EGOFirebaseAnalytics {
    private Cocos2dxActivity mActivity = null;
    private final String TAG = getClass().getSimpleName();
    private FirebaseAnalytics mFirebaseAnalytics = null;

    public void initSDK(Cocos2dxActivity activity) {
        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    public void logEvent(String info, int nCallBack) {
        try {
            JSONObject jsonRq = new JSONObject(info);
            int type = jsonRq.getInt("type");
            Bundle params = new Bundle();
            String eventName = "";

            // Only type 1 carries an event name; other types leave the name empty and nothing is
            // logged. Events are sent with an empty parameter Bundle.
            if (type == 1) {
                eventName = jsonRq.getString("name");
            }

            if (!eventName.equals("")) {
                mFirebaseAnalytics.logEvent(eventName, params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
