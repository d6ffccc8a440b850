/*
 * Stand-in for the store's billing service (com.android.vending, in-app billing API 3), for the
 * tests and the start only. It answers unpaid: no owned items and no buy intent. Nothing binds it
 * unless a test or the start installs it for the billing intent; reportPurchase, for tests only,
 * makes it list an item as bought, as the store would after a purchase made elsewhere.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public class BillingService extends IInAppBillingService.Stub {
    // Billing API response codes.
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> owned = new ArrayList<>();

    /** Registers the service for the store's billing intent: a bind to it gets this binder. */
    public static BillingService install(Application app) {
        BillingService service = new BillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    /** Tests only: from now on the item is reported as owned. */
    public void reportPurchase(String sku) {
        owned.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        // Unlike the store, this ignores type and token and adds no INAPP_PURCHASE_DATA_LIST or
        // INAPP_DATA_SIGNATURE_LIST.
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Nothing can be bought here: no BUY_INTENT.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }
}
