// Stand-in for Google Play's billing service, which is not rebuilt here: the host binds it for the
// billing Intent as Play would be bound on a phone. It lists the products that it is given, keeps the
// purchases that the user owns, and answers unpaid: its purchase screen comes back cancelled unless a
// test has called answerPaid. It signs purchases with its own key, as Play signs them with the app's.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private final Context context;
    private final KeyPair key;
    private final Map<String, String> products = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private boolean paid;
    private String buySku;
    private String buyPayload;

    public PlayBillingService(Context context) throws Exception {
        this.context = context;
        // A new key pair is made for each instance, so a purchase signature verifies only against
        // this instance's public key, never against the license key that Play Console gives the
        // app.
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    public void addProduct(String sku, String title, String price, String currency) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("price", price + " " + currency).put("price_currency_code", currency)
                .put("price_amount_micros", Math.round(Double.parseDouble(price) * 1000000)).toString());
    }

    public void answerPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 3 for every type but "inapp" and ignores apiVersion, whereas Play also supports
        // "subs" and rejects API versions it does not serve.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!products.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 4);
        } else if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
        } else {
            buySku = sku;
            buyPayload = developerPayload;
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                    new Intent(PURCHASE_ACTION).putExtra("sku", sku), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return answer;
    }

    // the purchase screen of the last buy intent: fills its result and gives its result code
    public int purchaseScreen(Intent result) throws Exception {
        if (!paid) {
            result.putExtra("RESPONSE_CODE", 1);
            return Activity.RESULT_CANCELED;
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", context.getPackageName())
                .put("productId", buySku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyPayload).put("purchaseToken", token).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(buySku, new String[] {data, signature, token});
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", data);
        result.putExtra("INAPP_DATA_SIGNATURE", signature);
        return Activity.RESULT_OK;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // The type and continuationToken are ignored and no INAPP_CONTINUATION_TOKEN is put, so
        // every owned item comes in one answer, whereas Play pages long lists.
        ArrayList<String> skus = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
