// Stand-in for the ONE store IAP SDK, API version 5 (not served by a registry; billing is not
// rebuilt here): the results that this stand-in gives.
package com.onestore.iap.api;

public enum IapResult {
    RESULT_NEED_LOGIN,
    RESULT_ITEM_NOT_OWNED,
}
