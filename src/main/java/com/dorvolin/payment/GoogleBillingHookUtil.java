package com.dorvolin.payment;

import android.util.Log;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;

/**
 * Play Billing 2.x dropped the developer payload from the purchase flow. This hook writes the
 * game's payload into the client's private field that launchBillingFlow attaches to the purchase
 * it creates, so the payload comes back in the purchase.
 */
public class GoogleBillingHookUtil {
    private static final String TAG = GoogleBillingHookUtil.class.getSimpleName();
    private static final String PAYLOAD_FIELD = "developerPayload";

    public static void doSetPayloadToBillingClient(BillingClient billingClient, String payload) {
        try {
            Field field = BillingClient.class.getDeclaredField(PAYLOAD_FIELD);
            field.setAccessible(true);
            field.set(billingClient, payload);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "doSetPayloadToBillingClient failed", e);
        }
    }
}
