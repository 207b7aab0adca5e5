// Stand-in for the Facebook SDK's login manager (sign-in services are not rebuilt here). The login
// activity's answer carries the extras "access_token", "user_id" and, optionally, "expires_in"
// (seconds); it becomes the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager {
    private static final String LOGIN_ACTION = "com.facebook.login.LOGIN";
    /**
     * The SDK's login request code is 64206 (0xface). A result carrying that code finds no
     * callback in this stub.
     */
    private static final int LOGIN_REQUEST_CODE = 3000;
    private static final long DEFAULT_EXPIRES_IN_SECONDS = 60L * 24 * 60 * 60;
    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return true;
                }
                String token = data == null ? null : data.getStringExtra("access_token");
                if (resultCode != Activity.RESULT_OK || token == null) {
                    callback.onError(new FacebookException("login failed, result code " + resultCode));
                    return true;
                }
                long expiresIn = data.getLongExtra("expires_in", DEFAULT_EXPIRES_IN_SECONDS);
                AccessToken accessToken = new AccessToken(token, data.getStringExtra("user_id"),
                        new Date(System.currentTimeMillis() + expiresIn * 1000));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(LOGIN_ACTION).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * Only the current token is cleared here. The library's logOut also clears the current
     * Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
