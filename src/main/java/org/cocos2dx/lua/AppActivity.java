package org.cocos2dx.lua;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dorvolin.payment.BasePaymentHelper;
import com.dorvolin.sdk.EGOAdjust;
import com.dorvolin.sdk.SDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It starts every helper through SDKHelper with the store of this build
 * (R.integer.payment_type), forwards its lifecycle to them, and passes deep links to Adjust.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // payment_type holds a PaymentType value, which is also its position in the enum.
        int paymentType = getResources().getInteger(R.integer.payment_type);
        SDKHelper.init(this, BasePaymentHelper.PaymentType.values()[paymentType]);
        openDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openDeepLink(intent);
    }

    private void openDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            EGOAdjust.appWillOpenUri(uri, getApplicationContext());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKHelper.onResume();
    }

    @Override
    protected void onDestroy() {
        SDKHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
