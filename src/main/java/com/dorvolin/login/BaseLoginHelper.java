/*
 * Routes login requests to either the Google/Firebase helper or the Facebook helper, choosing by
 * the integer login_type field of a JSON parameter string. initSDK must run first, since it
 * creates both helpers and the other methods use them without null checks. currentLoginType
 * records which provider the last checkSign or signIn targeted, so that a later onActivityResult
 * reaches only that provider. signOut resets it to the default value.
 */
package com.dorvolin.login;

import android.content.Intent;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseLoginHelper {
    private final String TAG = this.getClass().getSimpleName();

    Cocos2dxActivity mActivity;

    /**
     * Holds a LoginTypeEnum value as a raw int. LOGIN_TYPE_DEFAULT (100) means no provider is
     * waiting for an activity result.
     */
    private int currentLoginType;

    //--------login type----------------
    public enum LoginTypeEnum{
        LOGIN_TYPE_GOOGLE(1),
        LOGIN_TYPE_FACEBOOK(2),
        LOGIN_TYPE_DEFAULT(100);
        private int value;
        LoginTypeEnum(int value){
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    EGOFBLogin mfbLogin;
    EGOFirebaseGoogleLogin mGoogleLogin;

    public void initSDK(Cocos2dxActivity activity){
        this.mActivity = activity;
        this.mfbLogin = new EGOFBLogin();
        mfbLogin.initSDK(activity);
        this.mGoogleLogin = new EGOFirebaseGoogleLogin();
        mGoogleLogin.initSDK(activity);
        currentLoginType = LoginTypeEnum.LOGIN_TYPE_DEFAULT.getValue();
    }

    /**
     * With the default type, or any value other than 1 or 2, the result is dropped. For example,
     * after signOut the type is 100, so neither helper receives it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(LoginTypeEnum.LOGIN_TYPE_GOOGLE.getValue() == currentLoginType){
            this.mGoogleLogin.onActivityResult(requestCode, resultCode, data);
        }else if(LoginTypeEnum.LOGIN_TYPE_FACEBOOK.getValue() == currentLoginType){
            this.mfbLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onStart(){

    }

    public void checkSign(String params, int callback){
        try{
            JSONObject jsonObject = new JSONObject(params);
            // getInt throws JSONException when login_type is absent or not numeric. The catch
            // below only logs it, so no reply reaches the callback, and an unknown type likewise
            // dispatches nothing.
            int loginType = jsonObject.getInt("login_type");
            Log.d(TAG,  "loginTpye == " + loginType);
            currentLoginType = loginType;
            if(LoginTypeEnum.LOGIN_TYPE_GOOGLE.getValue() == loginType){
                this.mGoogleLogin.checkSign(params, callback);
            }else if(LoginTypeEnum.LOGIN_TYPE_FACEBOOK.getValue() == loginType){
                this.mfbLogin.checkSign(params, callback);
            }
        }catch(JSONException e){
            e.printStackTrace();
        };
    }

    public void signIn(String params, int callback){
        try{
            JSONObject jsonObject = new JSONObject(params);
            currentLoginType = jsonObject.getInt("login_type");
            if(LoginTypeEnum.LOGIN_TYPE_GOOGLE.getValue() == currentLoginType){
                this.mGoogleLogin.signGoogle(params, callback);
            }else if(LoginTypeEnum.LOGIN_TYPE_FACEBOOK.getValue() == currentLoginType){
                this.mfbLogin.signIn(params, callback);
            }
        }catch(JSONException e){
            e.printStackTrace();
        };
    }

    public void signOut(String params, int callback){
        try{
            JSONObject jsonObject = new JSONObject(params);
            int loginType = jsonObject.getInt("login_type");
            // The reset happens before dispatch, so any activity result that arrives after a
            // sign-out is ignored, whichever provider was signed out.
            currentLoginType = LoginTypeEnum.LOGIN_TYPE_DEFAULT.getValue();
            if(LoginTypeEnum.LOGIN_TYPE_GOOGLE.getValue() == loginType){
                this.mGoogleLogin.signOutGoogle(params, callback);
            }else if(LoginTypeEnum.LOGIN_TYPE_FACEBOOK.getValue() == loginType){
                this.mfbLogin.signOut(params, callback);
            }
        }catch(JSONException e){
            e.printStackTrace();
        };
    }

}
