/*
 * Bridges Google sign-in into Firebase Authentication. signGoogle launches the Google account
 * picker with request code 2000, onActivityResult extracts the account, firebaseAuthWithGoogle
 * exchanges its ID token for a Firebase credential, and updateUI builds the JSON reply passed to
 * SDKHelper.runOnGL. checkSign skips the picker and reports the Firebase user already signed in,
 * if any. All paths share one callback handle, mGoogleCallbackFunc, which is set on entry, read
 * when the asynchronous reply is built and reset to -1 afterwards. initSDK must run before any
 * other method, because the client and auth fields start null.
 */
package com.dorvolin.login;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dorvolin.sdk.SDKHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.R;
import org.json.JSONException;
import org.json.JSONObject;

public class EGOFirebaseGoogleLogin {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Starts with no activity or clients and with -1 as the "no callback" handle; only initSDK
     * fills in the rest.
     */
    public EGOFirebaseGoogleLogin(){
        this.mActivity = null;
        this.mGoogleSignInClient = null;
        this.mFirebaseAuth = null;
        this.mGoogleCallbackFunc = -1;
    }

    private Cocos2dxActivity mActivity;
    private GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mFirebaseAuth;

    private int mGoogleCallbackFunc;

    public void initSDK(Cocos2dxActivity activity) {
        this.mActivity = activity;
        // default_web_client_id is a string resource from the app's R class. requestIdToken needs
        // this web client id so that the returned account carries an ID token Firebase can verify.
        String googleWebClientID = this.mActivity.getString(R.string.default_web_client_id);
        Log.d(TAG, "client_id == " + googleWebClientID );

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(googleWebClientID)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // Initialize Firebase Auth
        mFirebaseAuth = FirebaseAuth.getInstance();
    }

    public void checkSign(String params, int callback){
        Log.d(TAG, "=========checkSign === " );
        this.mGoogleCallbackFunc = callback;
        FirebaseUser currentUser = mFirebaseAuth.getCurrentUser();
        // Passing a null token makes updateUI fetch a fresh Firebase ID token asynchronously
        // before replying. With no current user it replies code 1 at once.
        this.updateUI(currentUser, null);
    }

    public void signGoogle(String params, int callback){
        Log.d(TAG, "=========  signGoogle  === reqcode =2000" );
        this.mGoogleCallbackFunc = callback;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // 2000 must match the check in onActivityResult. The result only arrives there if
        // BaseLoginHelper forwards it, which it does while the current login type is Google.
        this.mActivity.startActivityForResult(signInIntent, 2000);
    }

    public void signOutGoogle(String params, int callback){
        Log.d(TAG, "=========  signOutGoogle  === " );
        this.mGoogleCallbackFunc = callback;
        // Firebase sign out
        mFirebaseAuth.signOut();
        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this.mActivity, new OnCompleteListener<Void>() {
                    // The reply is code 0 for any completion of the Google sign-out task, whether
                    // it succeeded or failed.
                    @Override public void onComplete(@NonNull Task<Void> task) {
                        JSONObject jsonObject = new JSONObject();
                        try{
                            jsonObject.put("code", 0);
                            String json = jsonObject.toString();
                            SDKHelper.runOnGL(mGoogleCallbackFunc, json);
                        }catch(JSONException e){
                            e.printStackTrace();
                        };
                        mGoogleCallbackFunc = -1;
                    }
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Other request codes are ignored, so a result meant for another component sends no reply.
        if (requestCode == 2000) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w(TAG, "Google sign in failed", e);
                // A cancelled or failed picker surfaces as an ApiException from getResult, which
                // becomes a code 1 reply.
                this.updateUI(null, null);
            }
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

        // Only the Google ID token builds the credential; the null second argument is the access
        // token, which this flow does not supply.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mFirebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this.mActivity, new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // The listener is bound to the activity, so the Tasks API drops it if the
                        // activity stops before the task completes, and then no reply is sent.
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mFirebaseAuth.getCurrentUser();
                            // On this path platform_token is the Google account's ID token, not a
                            // Firebase ID token. The checkSign path sends a Firebase token
                            // instead, so the token kind depends on the path taken.
                            updateUI(user, acct.getIdToken());
                        } else {
                            // Sign in failed, report it with no user
                            updateUI(null, null);
                        }
                    }
                });
    }

    /**
     * Builds the reply in one of three cases. No user gives {"code":1}. A user with a known token
     * replies at once with email, platform_id (the Firebase uid), platform_name, platform_token
     * and code 0. A user without a token first waits on getIdToken(true), which forces a refresh,
     * and replies code 1 if that fails.
     */
    public void updateUI(FirebaseUser user, String idToken){
        Log.d(TAG, "updateUI ");
        if (user != null) {
            Log.d(TAG, "updateUI email " + user.getEmail());
            Log.d(TAG, "updateUI platform_id " + user.getUid());
            Log.d(TAG, "updateUI platform_name " + user.getDisplayName());
            if(idToken == null) {
                // No token supplied: fetch a fresh one from Firebase
                user.getIdToken(true)
                        .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    if (task.isSuccessful()) {
                                        // This idToken shadows the parameter, which is null on
                                        // this path.
                                        String idToken = task.getResult().getToken();
                                        jsonObject.put("email", user.getEmail());
                                        jsonObject.put("platform_id", user.getUid());
                                        jsonObject.put("platform_name", user.getDisplayName());
                                        jsonObject.put("platform_token", idToken);
                                        jsonObject.put("code", 0);
                                    } else {
                                        Log.d(TAG, "updateUI idToken " + " === null ");
                                        jsonObject.put("code", 1);
                                    }
                                    String json = jsonObject.toString();
                                    SDKHelper.runOnGL(mGoogleCallbackFunc, json);
                                }catch(JSONException e){
                                    e.printStackTrace();
                                };
                                // The reset happens inside the listener, after the reply, so the
                                // handle stays set while the token request is pending.
                                mGoogleCallbackFunc = -1;
                            }
                        });
            }else{
                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("email", user.getEmail());
                    jsonObject.put("platform_id", user.getUid());
                    jsonObject.put("platform_name", user.getDisplayName());
                    jsonObject.put("platform_token", idToken);
                    jsonObject.put("code", 0);
                    String json = jsonObject.toString();
                    SDKHelper.runOnGL(mGoogleCallbackFunc, json);
                }catch(JSONException e){
                    e.printStackTrace();
                };
                mGoogleCallbackFunc = -1;
            }
        }else{
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("code", 1);
                Log.d(TAG, "updateUI  user === null ==== " );
                String json = jsonObject.toString();
                SDKHelper.runOnGL(mGoogleCallbackFunc, json);
            }catch(JSONException e){
                e.printStackTrace();
            };
            mGoogleCallbackFunc = -1;
        }
    }

    public void onStart(){

    }
}
