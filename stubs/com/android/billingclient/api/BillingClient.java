// Stand-in for Play Billing 2.x (billing is not rebuilt here, and the registry serves no 2.x).
// The store's owned purchases live for the process. It answers unpaid: a purchase flow ends with
// USER_CANCELED unless a test's own call, setPaid(true), has set the store to charge.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    /** Owned purchases by SKU type, kept by the store rather than by one client. */
    private static final Map<String, List<Purchase>> sOwned = new HashMap<>();
    private static boolean sPaid = false;
    private static KeyPair sStoreKey;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    /** Attached to the purchase that the next flow creates. No public member sets it. */
    private String developerPayload;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** For tests only: makes the store charge, so that a purchase flow ends paid. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build never checks that enablePendingPurchases was called. The 2.x library throws
         * IllegalArgumentException in that case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This answers OK at once, on the caller's thread. The library connects to the Play
        // service first and calls back later.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned(skuType)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        // This returns details for every SKU asked, with no price or title. The library returns
        // only products that are set up in the Play Console.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails skuDetails = params.skuDetails;
        String payload = developerPayload;
        developerPayload = null;
        for (Purchase purchase : owned(skuDetails.type)) {
            if (purchase.getSku().equals(skuDetails.getSku())) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "item already owned"), null);
                return new BillingResult(BillingResponseCode.OK, "");
            }
        }
        if (!sPaid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "the user did not pay"), null);
            return new BillingResult(BillingResponseCode.OK, "");
        }
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productId", skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", payload);
            Purchase purchase = new Purchase(json.toString(), sign(json.toString()));
            owned(skuDetails.type).add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            return new BillingResult(BillingResponseCode.OK, "");
        } catch (JSONException | GeneralSecurityException e) {
            return new BillingResult(BillingResponseCode.ERROR, e.toString());
        }
    }

    /**
     * This answers synchronously and ignores the developer payload. The library consumes through
     * the Play service and calls back asynchronously.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        for (List<Purchase> purchases : sOwned.values()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchases.remove(purchase);
                    consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK, ""), params.purchaseToken);
                    return;
                }
            }
        }
        consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned"), params.purchaseToken);
    }

    private static List<Purchase> owned(String skuType) {
        return sOwned.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    /** Signs the purchase data with the store's own key, made once for the process. */
    private static String sign(String data) throws GeneralSecurityException {
        if (sStoreKey == null) {
            // The key is generated in this process, so it is not the key Google Play signs
            // purchases with.
            sStoreKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(sStoreKey.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
