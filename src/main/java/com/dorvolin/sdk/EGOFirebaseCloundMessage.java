/*
 * Wraps Firebase Cloud Messaging topic subscription and the Firebase instance id token behind
 * calls that each take a JSON request and a callback id. Each answer is a JSON string passed to
 * SDKHelper.runOnGL when the Firebase Task completes, so results arrive asynchronously and in
 * completion order. mEGOFcmCallback is the only state shared between requests. getToken and topic
 * requests that carry a real callback set it, topic answers clear it to -1, and a topic request
 * without a callback uses whatever it holds at call time.
 */
package com.dorvolin.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to topics and fetches the instance token, answering each request on the callback it
 * was made with, or on the stored one when a topic request brings none.
 */
public class EGOFirebaseCloundMessage {

    private Cocos2dxActivity mActivity;
    private final String TAG = getClass().getSimpleName();
    private int mEGOFcmCallback = -1;

    public void initSDK(Cocos2dxActivity activity) {
        mActivity = activity;
    }

    public void changeSubscriptionStatus(String info, int callbackLua) {
        // Both -1 and 0 mean the caller gave no callback, so the stored one is kept. For example,
        // getToken with callback 7 followed by a topic request with 0 answers on 7, unless a topic
        // answer has already reset the field to -1.
        if (callbackLua != -1 && callbackLua != 0) {
            mEGOFcmCallback = callbackLua;
        }
        // Each answer goes to the callback this request was made with, even when a later request
        // replaces the stored one before the answer arrives.
        final int requestCallback = mEGOFcmCallback;

        Log.d(TAG, "changeSubscriptionStatus===2222222222222");
        try {
            JSONObject jsonRq = new JSONObject(info);

            String topicName = jsonRq.getString("name");
            // state 1 subscribes and any other value unsubscribes. A missing name or state throws
            // JSONException, which is only printed, and no answer is sent.
            int state = jsonRq.getInt("state");

            Log.d(TAG, " changeSubscriptionStatus   topicName == " + topicName + ", state == " + state);

            if (state == 1) {
                FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                JSONObject jsonResponse = new JSONObject();
                                String msg = "subscribeToTopic success";
                                int code = 0;
                                int state_ = state;

                                // The reply's state is the subscription state after the call: on
                                // failure it reverts to 0, the state before the subscribe attempt,
                                // and code becomes 1.
                                if (!task.isSuccessful()) {
                                    msg = "subscribeToTopic failed";
                                    code = 1;
                                    state_ = 0;
                                }

                                try {
                                    jsonResponse.put("code", code);
                                    jsonResponse.put("state", state_);
                                    jsonResponse.put("topicName", topicName);

                                    // The shared callback is cleared after each answer.
                                    SDKHelper.runOnGL(requestCallback, jsonResponse.toString());
                                    // Because the field is cleared after the answer, a following
                                    // topic request without a callback has none stored unless
                                    // getToken or another request sets it again.
                                    mEGOFcmCallback = -1;
                                } catch (JSONException e) {
                                    // The answer is still sent when building the JSON failed,
                                    // possibly with only some fields set.
                                    e.printStackTrace();
                                    SDKHelper.runOnGL(requestCallback, jsonResponse.toString());
                                    mEGOFcmCallback = -1;
                                }

                                Log.d(TAG, msg);
                            }
                        });
            }
            else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                JSONObject jsonResponse = new JSONObject();
                                String msg = "unsubscribeFromTopic success";
                                int code = 0;
                                int state_ = state;
                                // A failed unsubscribe reports state 1, so the topic counts as
                                // still subscribed, along with code 1.
                                if (!task.isSuccessful()) {
                                    msg = "unsubscribeFromTopic failed";
                                    code = 1;
                                    state_ = 1;
                                }

                                try {
                                    jsonResponse.put("code", code);
                                    jsonResponse.put("state", state_);
                                    jsonResponse.put("topicName", topicName);
                                    SDKHelper.runOnGL(requestCallback, jsonResponse.toString());
                                    mEGOFcmCallback = -1;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    SDKHelper.runOnGL(requestCallback, jsonResponse.toString());
                                    mEGOFcmCallback = -1;
                                }

                                Log.d(TAG, msg);
                            }
                        });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getToken(String info, int callbackLua) {
        // The callback is stored for later topic requests that lack their own, but this request's
        // answer uses callbackLua directly and does not clear the field.
        mEGOFcmCallback = callbackLua;

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // Failure answers code 1 with an empty token; success answers code 0 with
                        // the token from the InstanceIdResult.
                        if (!task.isSuccessful()) {
                            JSONObject jsonResponse = new JSONObject();
                            try {
                                jsonResponse.put("code", 1);
                                jsonResponse.put("token", "");
                                SDKHelper.runOnGL(callbackLua, jsonResponse.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SDKHelper.runOnGL(callbackLua, jsonResponse.toString());
                            }

                        }
                        else {
                            String token = task.getResult().getToken();

                            Log.d(TAG, "token === " + token);

                            JSONObject jsonResponse = new JSONObject();
                            try {
                                jsonResponse.put("code", 0);
                                jsonResponse.put("token", token);
                                SDKHelper.runOnGL(callbackLua, jsonResponse.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SDKHelper.runOnGL(callbackLua, jsonResponse.toString());
                            }
                        }
                    }
                });
    }
}
