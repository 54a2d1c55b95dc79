// Stand-in for the Play Store's billing service (action
// "com.android.vending.billing.InAppBillingService.BIND"): a bindable Service whose binder answers
// as for an unpaid user. Billing is supported, nothing is owned, and no buy intent is given
// (response 3, billing unavailable). Store details and purchases exist only when a test's own
// call adds them (setSkuDetails, addPurchase); reset clears them.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Store details by product id, each with its "type" ("subs" or "inapp"). */
    private static final Map<String, JSONObject> skuDetails = new LinkedHashMap<>();
    /** Owned items: type, product id, purchase data JSON, signature. */
    private static final List<String[]> purchases = new ArrayList<>();

    /** Test hook: the store lists productId at this price. */
    public static synchronized void setSkuDetails(String type, String productId,
            long priceAmountMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        try {
            skuDetails.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("type", type)
                    .put("price", format.format(priceAmountMicros / 1e6))
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Test hook: the user owns productId. */
    public static synchronized void addPurchase(String type, String productId, String purchaseData,
            String signature) {
        purchases.add(new String[] {type, productId, purchaseData, signature});
    }

    /** Test hook: back to no details and no purchases. */
    public static synchronized void reset() {
        skuDetails.clear();
        purchases.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // Answers OK for any API version, package and type, where the Play Store checks
                // that the API version and item type are supported.
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
                    if (ids != null) {
                        for (String id : ids) {
                            JSONObject object = skuDetails.get(id);
                            if (object != null && type.equals(object.optString("type"))) {
                                details.add(object.toString());
                            }
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                // The continuation token is ignored and none is put in the result, so every
                // matching purchase comes back at once, where the Play Store pages long lists with
                // INAPP_CONTINUATION_TOKEN.
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                ArrayList<String> signatures = new ArrayList<>();
                synchronized (InAppBillingService.class) {
                    for (String[] purchase : purchases) {
                        if (purchase[0].equals(type)) {
                            items.add(purchase[1]);
                            data.add(purchase[2]);
                            signatures.add(purchase[3]);
                        }
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return result;
            }

            @Override
            public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName,
                    List<String> oldSkus, String newSku, String type, String developerPayload) {
                // oldSkus are ignored, so replacing a subscription gets the same
                // billing-unavailable answer as a new purchase.
                return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
            }
        };
    }
}
