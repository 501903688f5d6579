// Stand-in for the Play Store's billing service. It answers unpaid: it owns nothing until a test adds a
// purchase to its three parallel lists, and the store's answer to a started purchase is unpaid().
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStandIn extends IInAppBillingService.Stub {

    public final ArrayList<String> items = new ArrayList<>();
    public final ArrayList<String> purchases = new ArrayList<>();
    public final ArrayList<String> signatures = new ArrayList<>();
    private final Context context;

    public BillingStandIn(Context context) {
        this.context = context;
    }

    /** The store's result for a started purchase, delivered with RESULT_CANCELED: not paid. */
    public static Intent unpaid() {
        return new Intent().putExtra("RESPONSE_CODE", 1);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = new Bundle();
        // Answers 0 with a buy intent even for an sku already owned, where the Play Store answers
        // 7.
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        // Type and continuationToken are ignored: everything comes in one page, with no
        // continuation token.
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(items));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            try {
                if (new JSONObject(purchases.get(i)).optString("purchaseToken").equals(purchaseToken)) {
                    items.remove(i);
                    purchases.remove(i);
                    signatures.remove(i);
                    return 0;
                }
            } catch (JSONException ignored) {
            }
        }
        return 8; // item not owned
    }
}
