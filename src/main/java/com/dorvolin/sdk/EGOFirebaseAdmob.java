/*
 * Shows rewarded video ads through the Google Mobile Ads rewarded API and reports each outcome to
 * the game as a JSON object with a code. The object is delivered by SDKHelper.runOnGL to the
 * callback id the game supplied. initSDK stores the activity and preloads an ad; showAdmob then
 * either shows the held ad or loads one first and shows it once loaded. mRewardedAd, bRewarded and
 * mEGOFirebaseAdmobCallback are shared between a request and the ad callbacks it creates, so a new
 * showAdmob call while an ad is on screen replaces the callback that the close event answers. The
 * codes are 0 for reward earned, 100 for closed without reward, 200 plus the error on load failure
 * and 300 plus the error on show failure.
 */
package com.dorvolin.sdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class EGOFirebaseAdmob {

    private Activity mActivity;

    private RewardedAd mRewardedAd;
    private final String TAG = getClass().getSimpleName();
    /**
     * -1 marks that no show request is pending; the close handler sets it back to -1 after
     * answering.
     */
    private int mEGOFirebaseAdmobCallback = -1;
    private String admob_app_id = "";
    private Boolean bRewarded = false;
    /**
     * Default unit used when a request gives an empty admob_id; admob_id_next holds the unit id of
     * the latest request.
     */
    private String init_admob_unit_id = "YOUR_ADMOB_AD_UNIT_ID";
    private String admob_id_next = init_admob_unit_id;
    private Boolean mBinit = false;

    public void initSDK(Cocos2dxActivity activity) {
        mActivity = activity;

        // Debug builds switch both the default and the next unit id to a fixed, different unit
        // before the first load.
        if (SDKHelper.isApkInDebug(mActivity)) {
            init_admob_unit_id = "ca-app-pub-3940256099942544/5224354917";
            admob_id_next = init_admob_unit_id;
        }

        MobileAds.initialize(activity, admob_app_id);
        // Preload with no runnable and callback -1, so the success or failure of this load is
        // passed to runOnGL with id -1 rather than to any show request.
        loadRewardAd(admob_id_next, null, -1);
    }

    /**
     * Does nothing while a loaded ad is held. An empty admob_id falls back to init_admob_unit_id.
     * On success the runnable runs if one is given; otherwise callbackLua gets code 0. On failure
     * callbackLua gets errorCode + 200, so error 3 is reported as 203.
     */
    private void loadRewardAd(String admob_id, final Runnable runnable, final int callbackLua) {
        if (mRewardedAd == null || !mRewardedAd.isLoaded()) {
            String ad_unit_id = "";
            if (admob_id.equals(""))
                ad_unit_id 	= init_admob_unit_id;
            else
                ad_unit_id 	= admob_id;

            // A fresh RewardedAd replaces the held object whenever none is loaded, including one
            // whose load is still in progress.
            mRewardedAd = new RewardedAd(mActivity, ad_unit_id);

            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    mBinit = true;

                    Log.d(TAG, "==== loadAd success =====");
                    if (runnable != null) {
                        runnable.run();
                        Log.d(TAG, "==== loadAd success 11111 =====");
                    }
                    else {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "==== loadAd success 222222=====");
                        SDKHelper.runOnGL(callbackLua, jsonObject.toString());
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad(int errorCode) {
                    Log.d(TAG, "loadAd falid ,code == " + errorCode);
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("code", errorCode + 200);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SDKHelper.runOnGL(callbackLua, jsonObject.toString());

                    mBinit = false;
                }
            };

            mRewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        }
    }

    public void showAdmob(String info, int callbackLua) {
        mEGOFirebaseAdmobCallback = callbackLua;

        // The reward flag is cleared for each request, so the close handler reports 100 unless
        // onUserEarnedReward fires during this showing.
        bRewarded = false;

        final Runnable showAdRunnable = new Runnable() {
            @Override
            public void run() {

                RewardedAdCallback adCallback = new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                        // Ad opened.
                        Log.d(TAG, "onRewardedAdOpened 111 ");
                    }

                    @Override
                    public void onRewardedAdClosed() {
                        // Ad closed.
                        mRewardedAd = null;
                        // Close reports 0 if the reward was earned before closing and 100
                        // otherwise; dropping mRewardedAd above makes the next showAdmob load a
                        // new ad.
                        int callback_code = -1;
                        if (bRewarded) {
                            callback_code = 0;
                        }
                        else {
                            callback_code = 100;
                        }
                        Log.d(TAG, "onRewardedAdClosed 222 code = " + callback_code);
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", callback_code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        SDKHelper.runOnGL(mEGOFirebaseAdmobCallback, jsonObject.toString());
                        mEGOFirebaseAdmobCallback = -1;
                    }

                    @Override
                    public void onUserEarnedReward(@NonNull RewardItem reward) {
                        // User earned reward.
                        Log.d(TAG, "onUserEarnedReward 333 ");
                        bRewarded = true;
                    }

                    @Override
                    public void onRewardedAdFailedToShow(int errorCode) {
                        // Ad failed to display.
                        Log.d(TAG, "onRewardedAdFailedToShow 444 errorCode =  " + errorCode);
                        Toast.makeText(mActivity, "onRewardedAdFailedToShow", Toast.LENGTH_SHORT).show();

                        // The ad is dropped only when it was already shown, so the next request
                        // reloads it. For any other show failure the ad is kept.
                        if (RewardedAdCallback.ERROR_CODE_AD_REUSED == errorCode) {
                            mRewardedAd = null;
                        }

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("code", errorCode + 300);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Show failures report errorCode + 300, so that internal error 0 is not
                        // taken for code 0, the earned reward.
                        SDKHelper.runOnGL(mEGOFirebaseAdmobCallback, jsonObject.toString());
                    }
                };

                //调用广告展示函数
                mRewardedAd.show(mActivity, adCallback);

            }
        };

        // Parsing and the load-or-show choice run on the UI thread. A request without admob_id
        // throws JSONException, which is only printed, so nothing is shown and no callback fires.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonRq = new JSONObject(info);
                    String admob_id = jsonRq.getString("admob_id");
                    // The request's unit id is remembered so that later loads use it; an empty
                    // string makes loadRewardAd fall back to init_admob_unit_id.
                    admob_id_next = admob_id;

                    if (mRewardedAd == null || !mRewardedAd.isLoaded()) {
                        Log.d(TAG, "showAdRunnable 2222222");
                        // With no loaded ad, loading comes first and showAdRunnable runs when the
                        // load succeeds; a load failure answers the stored callback with 200 plus
                        // the error code.
                        loadRewardAd(admob_id_next, showAdRunnable, mEGOFirebaseAdmobCallback);
                    }
                    else {
                        Log.d(TAG, "showAdRunnable 111111111");
                        showAdRunnable.run();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
