// Stand-in for Play Billing 2.x (billing is not rebuilt here, and the registry serves no 2.x).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
