/*
 * Lists the app's owned in-app purchases from the billing service on a background thread. Each
 * receipt and its signature become a purchase object through Store.buildPurchase, and the array
 * goes to the page's _reply. Because buildPurchase records each purchase token in the Store,
 * running this also lets those purchases be consumed later by transaction id.
 */
package com.ralvibex.store;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class GetPurchasesTask extends AsyncTask<Object, Void, JSONArray> {
    private String _callback = "";
    private Store _store;

    GetPurchasesTask(Store store, String callback) {
        this._store = store;
        this._callback = callback;
    }

    @Override
    protected JSONArray doInBackground(Object... params) {
        JSONArray receipts = new JSONArray();

        try {
            Bundle purchases = this._store.service.getPurchases(3, this._store.activity.getPackageName(), "inapp", null);
            int responseCode = purchases.getInt("RESPONSE_CODE");

            // Any non-zero response code leaves the array empty, so the page receives [].
            if (responseCode == 0) {
                ArrayList<String> receiptList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // The data and signature lists are parallel: entry i of one belongs with entry i
                // of the other.
                for (int i = 0; i < receiptList.size(); i++) {
                    String receiptString = receiptList.get(i);
                    String signature = signatureList.get(i);

                    JSONObject purchase = this._store.buildPurchase(receiptString, signature);
                    receipts.put(purchase);
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return receipts;
    }

    @Override
    protected void onPostExecute(JSONArray receipts) {
        this._store.webView.evaluateJavascript("_reply(" + this._callback + ", " + receipts.toString() + ")", null);
    }
}
