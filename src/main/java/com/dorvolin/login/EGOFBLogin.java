/*
 * Bridges Facebook login: each public entry point stores a callback handle, and each outcome is
 * reported through SDKHelper.runOnGL as a JSON string whose code is 0 for success or 1 for
 * failure. signIn only starts the login. Its result arrives through the callback registered in
 * initSDK, once onActivityResult passes the activity result to the CallbackManager. updateUI turns
 * an access token, or null, into the reply and clears the handle.
 */
package com.dorvolin.login;

import android.content.Intent;
import android.util.Log;

import com.dorvolin.sdk.SDKHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class EGOFBLogin {
    private final String TAG = this.getClass().getSimpleName();
    Cocos2dxActivity mActivity;

    private CallbackManager fbCallbackManager;

    /**
     * Handle of the pending callback, where -1 means none. Only one request is tracked, so a
     * second call made before the first replies overwrites it and the first caller gets no reply.
     */
    private int mFacebookCallbackFunc = -1;

    public void initSDK(Cocos2dxActivity activity) {
        this.mActivity = activity;
        // Register the Facebook login result callbacks
        this.fbCallbackManager = CallbackManager.Factory.create();
        // The same CallbackManager must receive onActivityResult, otherwise this callback never
        // fires. onActivityResult throws if initSDK has not run, because the manager is still
        // null.
        LoginManager.getInstance().registerCallback(this.fbCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "login success !!! ");
                        updateUI(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "Login cancel");
                        // Cancellation and errors both reply with code 1, so the receiver cannot
                        // tell them apart.
                        updateUI(null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.d(TAG, "login error === " + error.toString());
                        updateUI(null);
                    }
                });
    }

    public void checkSign(String params, int callback){
        Log.d(TAG, "=========checkSign === " );
        this.mFacebookCallbackFunc = callback;
        // Reuses whatever token the SDK already holds, with no login UI. A missing or expired
        // token replies with code 1.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        this.updateUI(accessToken);
    }

    public void signIn(String params, int callback){
        Log.d(TAG, "=========  signIn facebook  ==" );
        this.mFacebookCallbackFunc = callback;
        List<String> loginPermission = new ArrayList<>();
        loginPermission.add("public_profile");
        loginPermission.add("email");
        // Nothing replies here; the outcome reaches the caller only through the callback
        // registered in initSDK.
        LoginManager.getInstance().logInWithReadPermissions(mActivity, loginPermission);
    }

    public void signOut(String params, int callback){
        Log.d(TAG, "=========  signout facebook  === " );
        this.mFacebookCallbackFunc = callback;
        LoginManager.getInstance().logOut();
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("code", 0);
            String json = jsonObject.toString();
            // Sign-out reports code 0 every time, since logOut gives no result to wait for.
            SDKHelper.runOnGL(this.mFacebookCallbackFunc, json);
        }catch(JSONException e){
            e.printStackTrace();
        };
        this.mFacebookCallbackFunc = -1;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        this.fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void updateUI(AccessToken accessToken){
        // An expired token is treated like no token: a cached token past its expiry yields
        // {"code":1} rather than the stored user id.
        if(accessToken == null || accessToken.isExpired()){
            Log.d(TAG, "updateUI  accessToken === null ====  or isExpired ");
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("code", 1);
                String json = jsonObject.toString();
                SDKHelper.runOnGL(this.mFacebookCallbackFunc, json);
            }catch(JSONException e){
                e.printStackTrace();
            };
            this.mFacebookCallbackFunc = -1;
        }else{
            Log.d(TAG, "updateUI platform_id " + accessToken.getUserId());
            JSONObject jsonObject = new JSONObject();
            try{
                // On success the reply carries platform_id (the Facebook user id), platform_token
                // (the access token string) and code 0.
                jsonObject.put("platform_id", accessToken.getUserId());
                jsonObject.put("platform_token", accessToken.getToken());
                jsonObject.put("code", 0);
                String json = jsonObject.toString();
                SDKHelper.runOnGL(this.mFacebookCallbackFunc, json);
            }catch(JSONException e){
                e.printStackTrace();
            };
            this.mFacebookCallbackFunc = -1;
        }
    }


    public void onStart(){

    }
}
