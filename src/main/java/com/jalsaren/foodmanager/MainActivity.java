/*
 * Shows the bundled index.html in a WebView and exposes this activity to its scripts, so they can
 * hand protocol messages to the one CustomProtocol instance the activity holds for its lifetime.
 */
package com.jalsaren.foodmanager;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private final CustomProtocol customProtocol = new CustomProtocol();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView_home);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this object as Android; only methods marked @JavascriptInterface,
        // here sendCustomProtocolMsgs, are callable from them.
        webView.addJavascriptInterface(this, "Android");
        webView.loadUrl("file:///android_asset/index.html");
    }

    @JavascriptInterface
    public void sendCustomProtocolMsgs(String msg) {
        customProtocol.sendCustomProtocolMsgs(this, msg);
    }
}
