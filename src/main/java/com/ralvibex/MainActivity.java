/*
 * Hosts a web page in a WebView and connects it to two native handlers, Chat and Store, which both
 * get the activity and the WebView. The page calls app.send(command, json): Commands turns the
 * JSON into string parameters and offers the command to Chat first, and to Store only when Chat
 * returns false. Permission results go to Chat, activity results go to Store, and configuration
 * changes make Chat resize. On destruction both handlers are shut down before the activity itself.
 */
package com.ralvibex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralvibex.chat.Chat;
import com.ralvibex.store.Store;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private Chat _chat;
    private Store _store;

    /**
     * The page's way in, as "app.send(command, json)": the JSON object's string values become the
     * command's parameters, and the command goes to Chat, then to Store.
     */
    public class Commands {
        @JavascriptInterface
        public boolean send(String command, String json) throws JSONException {
            // A malformed json string throws JSONException out of send, and no handler sees the
            // command.
            JSONObject object = new JSONObject(json);
            Hashtable<String,String> params = new Hashtable<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, object.getString(key));
            }

            // The result is false only when both handlers decline the command, as with
            // "unknownCommand", and the page gets that value back from app.send.
            return _chat.handle(command, params) || _store.handle(command, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Both handlers exist before the interface is added, so no command can reach a null field.
        _chat = new Chat(this, webView);
        _store = new Store(this, webView);
        // The interface is added before loadUrl so that the page being loaded already has the app
        // object.
        webView.addJavascriptInterface(new Commands(), "app");
        webView.loadUrl(getString(R.string.page_url));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        _chat.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        _store.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _chat.resize();
    }

    @Override
    protected void onDestroy() {
        // Chat and Store are shut down while the activity is still alive, and only then does
        // super.onDestroy run.
        _chat.stop();
        _store.onDestroy();
        super.onDestroy();
    }
}
