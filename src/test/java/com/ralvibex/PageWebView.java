package com.ralvibex;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every JavaScript call that the app makes into its page, in order. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> calls = new ArrayList<>();

    /**
     * The script is recorded, then still evaluated by the shadow, so callbacks behave as before.
     */
    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        calls.add(script);
        super.evaluateJavascript(script, callback);
    }
}
