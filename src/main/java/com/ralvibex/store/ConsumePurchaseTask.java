/*
 * Consumes one purchase, identified by the token passed in, through the billing service off the UI
 * thread. It then calls back into the web page on the UI thread.
 */
package com.ralvibex.store;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

class ConsumePurchaseTask extends AsyncTask<Object, Void, Integer> {
    private Activity _activity;
    private IInAppBillingService _service;
    private String _token;
    private WebView _webView;
    private String _callback = null;

    ConsumePurchaseTask(Activity activity, IInAppBillingService service, String token, WebView webView, String callback) {
        this._activity = activity;
        this._service = service;
        this._token = token;
        this._webView = webView;
        this._callback = callback;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Stays -1 if the remote call throws, so a failed call yields -1 rather than a code from
        // the service.
        int responseCode = -1;

        try {
            responseCode = this._service.consumePurchase(3, this._activity.getPackageName(), this._token);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // With no callback nothing is sent. Otherwise the callback text is inlined as the
        // argument, e.g. "7" becomes _reply(7).
        if (this._callback != null) {
            this._webView.evaluateJavascript("_reply(" + this._callback + ")", null);
        }
    }
}
