// Stand-in for Play Billing 2.x (billing is not rebuilt here, and the registry serves no 2.x).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
