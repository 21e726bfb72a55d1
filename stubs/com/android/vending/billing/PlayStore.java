// Stand-in for the Play Store's billing service (not served by any registry). Products come from
// catalogue.json beside this file. Every purchase is unpaid (the buyer cancels) unless a test's own
// call to payNext() has set the next one paid; a paid purchase is owned until it is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context _context;
    private final Map<String, String> _catalogue = new HashMap<>();
    // purchase token -> purchase data
    private final Map<String, String> _owned = new LinkedHashMap<>();
    private boolean _nextPaid = false;
    private int _orders = 0;

    public PlayStore(Context context) throws Exception {
        _context = context;
        try (InputStream in = PlayStore.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                _catalogue.put(product.getString("productId"), product.toString());
            }
        }
    }

    public synchronized void payNext() {
        _nextPaid = true;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (_catalogue.containsKey(sku)) {
                details.add(_catalogue.get(sku));
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /** The BUY_INTENT's intent holds what the purchase screen answers when it closes. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
        Intent answer = new Intent("com.android.vending.billing.PURCHASE");
        if (!_catalogue.containsKey(sku)) {
            answer.putExtra("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (_nextPaid) {
            _nextPaid = false;
            _orders++;
            String token = "token-" + _orders;
            try {
                String data = new JSONObject().put("orderId", "GPA.0000-" + _orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseToken", token).toString();
                _owned.put(token, data);
                answer.putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
            } catch (Exception e) {
                throw new RemoteException(e.toString());
            }
        } else {
            answer.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }

        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, answer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : _owned.values()) {
            signatures.add(sign(data));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(_owned.values()));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return _owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    // Not Google's key signature: a digest of the data, so that the data and its signature match.
    private static String sign(String data) throws RemoteException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RemoteException(e.toString());
        }
    }
}
