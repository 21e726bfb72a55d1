/*
 * Fetches store details for a list of product ids and replies to the web page with two arrays: the
 * products found, and the ids that got no details. doInBackground only makes the remote call;
 * parsing and the reply happen in onPostExecute on the UI thread. The id list passed in is
 * mutated, so by the end it holds just the unmatched ids.
 */
package com.ralvibex.store;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SkuDetailsTask extends AsyncTask<Object, Void, Bundle> {
    private WebView _webView;
    private IInAppBillingService _service;
    private ArrayList<String> _skuList;
    private String _callback = "";
    private Activity _activity;

    SkuDetailsTask(Activity activity, IInAppBillingService service, ArrayList<String> productIds, WebView webView, String callback) {
        this._activity = activity;
        this._service = service;
        this._skuList = productIds;
        this._webView = webView;
        this._callback = callback;
    }

    @Override
    protected Bundle doInBackground(Object... params) {
        // The service expects the requested ids under ITEM_ID_LIST inside a request bundle.
        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", this._skuList);
        Bundle skuDetailsResult = null;

        try {
            skuDetailsResult = this._service.getSkuDetails(3, this._activity.getPackageName(), "inapp", skuDetails);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return skuDetailsResult;
    }

    @Override
    protected void onPostExecute(Bundle skuDetails) {
        // the service call failed in the background
        if (skuDetails == null) {
            return;
        }

        // On a failed call, a non-zero code or a missing details list, this method returns without
        // calling _reply, so the page callback never fires.
        int responseCode = skuDetails.getInt("RESPONSE_CODE");

        if (responseCode != 0) {
            return;
        }

        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

        if (responseList == null) {
            return;
        }

        JSONArray products = new JSONArray();

        for (String thisResponse : responseList) {
            try {
                // Each entry is a JSON string, remapped to id, name, description and a price
                // object with amount and currencyCode. An entry that fails to parse or lacks one
                // of these fields is skipped, and its id stays in the unmatched list.
                JSONObject jsonThis = new JSONObject(thisResponse);
                JSONObject productObject = new JSONObject();
                productObject.put("id", jsonThis.getString("productId"));
                productObject.put("name", jsonThis.getString("title"));
                productObject.put("description", jsonThis.getString("description"));

                JSONObject productPriceObject = new JSONObject();
                productPriceObject.put("amount", jsonThis.getString("price"));
                productPriceObject.put("currencyCode", jsonThis.getString("price_currency_code"));

                productObject.put("price", productPriceObject);

                products.put(productObject);

                // Example: a request for [a, b, c] that gets details for a and c leaves [b], which
                // is sent as the invalid ids.
                this._skuList.remove(productObject.getString("id"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray invalidIds = new JSONArray(this._skuList);

        this._webView.evaluateJavascript("_reply(" + this._callback + ", " + products.toString() + ", " + invalidIds.toString() + ")", null);
    }
}
