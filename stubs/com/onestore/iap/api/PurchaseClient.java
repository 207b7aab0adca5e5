// Stand-in for the ONE store IAP SDK, API version 5 (not served by a registry; billing is not
// rebuilt here). The store's state (signed in, owned purchases) lives for the process. The login
// and purchase flows open the store's activity; only its RESULT_OK answer, handed to
// handleLoginData or handlePurchaseData, signs in or pays.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {
    public static final String LOGIN_ACTION = "com.onestore.iap.LOGIN";
    public static final String PURCHASE_ACTION = "com.onestore.iap.PURCHASE";
    private static final String UPDATE_OR_INSTALL_ACTION = "com.onestore.iap.UPDATE_OR_INSTALL";

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    /** The errors that every store request may answer. */
    public interface ErrorListener {
        void onError(IapResult iapResult);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    private static boolean sSignedIn = false;
    /** Owned purchases by product type. */
    private static final Map<String, List<PurchaseData>> sOwned = new HashMap<>();
    private static KeyPair sStoreKey;

    private final Context context;
    private LoginFlowListener loginFlowListener;
    private PurchaseFlowListener purchaseFlowListener;
    private String[] pendingPurchase;

    public PurchaseClient(Context context, String publicKey) {
        this.context = context;
    }

    /**
     * The stub never binds to a service: it calls onConnected before returning, whereas the SDK
     * reports the connection later, once the ONE store service is bound.
     */
    public void connect(ServiceConnectionListener listener) {
        listener.onConnected();
    }

    public void terminate() {
        loginFlowListener = null;
        purchaseFlowListener = null;
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (sSignedIn) {
            listener.onSuccess();
        } else {
            listener.onError(IapResult.RESULT_NEED_LOGIN);
        }
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        loginFlowListener = listener;
        activity.startActivityForResult(new Intent(LOGIN_ACTION), requestCode);
    }

    /**
     * The data intent is ignored. Any call made while a login listener is waiting signs in and
     * succeeds, whereas the SDK reads the store's answer from the intent.
     */
    public boolean handleLoginData(Intent data) {
        if (loginFlowListener == null) {
            return false;
        }
        LoginFlowListener listener = loginFlowListener;
        loginFlowListener = null;
        sSignedIn = true;
        listener.onSuccess();
        return true;
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        purchaseFlowListener = listener;
        pendingPurchase = new String[]{productId, productType, developerPayload};
        activity.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("productId", productId)
                .putExtra("productType", productType), requestCode);
    }

    /**
     * The data intent is ignored here too. The purchase is built from the arguments kept by
     * launchPurchaseFlowAsync and signed with a key made for the process, not taken from the
     * store's answer as the SDK does.
     */
    public boolean handlePurchaseData(Intent data) {
        if (purchaseFlowListener == null) {
            return false;
        }
        PurchaseFlowListener listener = purchaseFlowListener;
        purchaseFlowListener = null;
        try {
            JSONObject json = new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("productId", pendingPurchase[0])
                    .put("purchaseId", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("developerPayload", pendingPurchase[2]);
            PurchaseData purchaseData = new PurchaseData(json.toString(), sign(json.toString()));
            owned(pendingPurchase[1]).add(purchaseData);
            listener.onSuccess(purchaseData);
            return true;
        } catch (JSONException | GeneralSecurityException e) {
            return false;
        }
    }

    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        listener.onSuccess(new ArrayList<>(owned(productType)), productType);
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        for (List<PurchaseData> purchases : sOwned.values()) {
            for (PurchaseData owned : purchases) {
                if (purchaseData != null && owned.getPurchaseId().equals(purchaseData.getPurchaseId())) {
                    purchases.remove(owned);
                    listener.onSuccess(owned);
                    return;
                }
            }
        }
        listener.onError(IapResult.RESULT_ITEM_NOT_OWNED);
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        activity.startActivity(new Intent(UPDATE_OR_INSTALL_ACTION));
    }

    private static List<PurchaseData> owned(String productType) {
        return sOwned.computeIfAbsent(productType, type -> new ArrayList<>());
    }

    /** Signs the purchase data with the store's own key, made once for the process. */
    private static String sign(String data) throws GeneralSecurityException {
        if (sStoreKey == null) {
            sStoreKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(sStoreKey.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }
}
