package org.cocos2dx.lua;

import com.android.billingclient.api.BillingClient;
import com.onestore.iap.api.PurchaseClient;

import java.lang.reflect.Field;
import java.util.Map;

/** Empties the store stand-ins' process-wide state (owned purchases, sign-in), so that each test sets up its own. */
final class Stores {
    private Stores() {
    }

    static void reset() throws ReflectiveOperationException {
        BillingClient.setPaid(false);
        ((Map<?, ?>) field(BillingClient.class, "sOwned").get(null)).clear();
        ((Map<?, ?>) field(PurchaseClient.class, "sOwned").get(null)).clear();
        field(PurchaseClient.class, "sSignedIn").set(null, false);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
