/*
 * Bridges a web page to the in-app billing service. The constructor binds the service
 * asynchronously, handle dispatches page requests by method name to background tasks or to a
 * purchase flow, and onActivityResult turns the purchase screen's result into a reply. Replies are
 * JavaScript calls to _reply on the web view, with the page's callback text inlined. buildPurchase
 * is shared with GetPurchasesTask and records each purchase token keyed by transaction id, which
 * consumeProduct later looks up. Until the service connects, and after it disconnects, handle
 * refuses every request.
 */
package com.ralvibex.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    // Billing response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // this is used in onActivityResult to handle the purchase response
    private String _purchaseCallback = "";

    // Purchase tokens - we need these for consume
    private Hashtable<String, String> _tokens = new Hashtable<String, String>();

    // This is the Google Play service
    public IInAppBillingService service = null;

    // We need a reference to the activity for making calls to Google Play
    public Activity activity;

    // This is the web view we'll pass purchase data back through
    public WebView webView;

    /**
     * These callbacks keep the public service field in step with the binding: it is set to the
     * bound interface on connect and cleared on disconnect.
     */
    private ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Store.this.service = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public Store(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The intent is pinned to the Play Store package. Binding completes later through
        // _connection, so service is still null when the constructor returns.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, this._connection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        if (service != null) {
            this.activity.unbindService(_connection);
        }
    }

    /**
     * Returns true when the request was dispatched, and false when the service is not bound or the
     * method name is unknown. args carries the request's parameters as strings, including the
     * page's callback.
     */
    public boolean handle(String method, Hashtable<String, String> args) {
        // If we don't have a service, we can't do this
        if (this.service == null) {
            return false;
        }

        switch (method) {
            case "requestProducts":
                // Ids arrive as one comma-separated string, e.g. "a,b" gives [a, b]. Copying into
                // an ArrayList gives a resizable list, which SkuDetailsTask needs because it
                // removes matched ids.
                ArrayList<String> productIds = new ArrayList<>(Arrays.asList(args.get("productIds").split(",")));
                (new SkuDetailsTask(this.activity, this.service, productIds, this.webView, args.get("callback"))).execute();
                return true;

            case "purchaseProduct":
                // Only one purchase callback is held, and it is the one onActivityResult replies
                // to; each new purchase request replaces it.
                this._purchaseCallback = args.get("callback");
                try {
                    Bundle buyIntentBundle = this.service.getBuyIntent(3, this.activity.getPackageName(), args.get("productId"), "inapp", "");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        // Request code 1001 is what onActivityResult checks to recognise this
                        // purchase result.
                        this.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    }

                } catch (RemoteException | IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

                return true;

            case "consumeProduct":
                // The token is found by the transaction id that buildPurchase stored, so the
                // purchase must have passed through buildPurchase earlier in this Store's life.
                String purchaseToken = this._tokens.get(args.get("transactionId"));
                (new ConsumePurchaseTask(this.activity, this.service, purchaseToken, this.webView, args.get("callback"))).execute();
                return true;

            case "getUnfulfilledConsumables":
                (new GetPurchasesTask(this, args.get("callback"))).execute();
                return true;
        }

        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to other activity results and are ignored here.
        if (requestCode != 1001) {
            return;
        }

        // A missing RESPONSE_CODE extra defaults to 0, the OK code.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // if it all went well, send back the purchase data and no error
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            JSONObject purchase = buildPurchase(purchaseData, signature);
            replyWithPurchase(purchase, "");

        } else {
            // look up the response code to translate to English
            String error = "";

            // OK and user-cancelled map to an empty error, so a cancelled flow, or a failed result
            // carrying code 0, replies with a null purchase and ''.
            switch (responseCode) {
                case BILLING_RESPONSE_RESULT_OK:
                case BILLING_RESPONSE_RESULT_USER_CANCELED:
                    break;

                case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                    error = "BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                    error = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                    error = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                    error = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_ERROR:
                    error = "BILLING_RESPONSE_RESULT_ERROR: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                    error = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: " + responseCode;
                    break;

                case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                    error = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: " + responseCode;
                    break;

                default:
                    error = "Unrecognized response code: " + responseCode;
                    break;
            }

            replyWithPurchase(null, error);
        }
    }

    /**
     * Parses a receipt string into the object sent to the page and stores its purchase token under
     * the new id. Returns null if the receipt is not valid JSON or lacks a needed field.
     */
    public JSONObject buildPurchase(String receiptString, String signature) {
        try {
            JSONObject purchase = new JSONObject(receiptString);

            String id;

            // was this a sandbox transaction?
            if (purchase.has("orderId")) {
                id = purchase.getString("orderId");
            } else {
                // Without an orderId the id comes from the token's hash, e.g. a hash of -42 gives
                // TEST_-42.
                id = "TEST_" + Integer.toString(purchase.getString("purchaseToken").hashCode());
            }

            JSONObject receipt = new JSONObject();
            receipt.put("id", id);
            receipt.put("productId", purchase.getString("productId"));
            receipt.put("receipt", receiptString);
            receipt.put("signature", signature);
            receipt.put("source", "GooglePlayStore");

            this._tokens.put(id, purchase.getString("purchaseToken"));

            return receipt;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void replyWithPurchase(JSONObject purchase, String error) {
        String p = (purchase == null) ? "null" : purchase.toString();
        // The error is wrapped in single quotes, with inner quotes escaped, so it forms a
        // JavaScript string literal; e.g. it's becomes 'it\'s'.
        error = "\'" + error.replace("\'", "\\\'") + "\'";
        this.webView.evaluateJavascript("_reply(" + this._purchaseCallback + ", " + p +  ", " + error + ")", null);
    }
}
