package com.syvivik.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the verify page with HostBridge as its SyvivikHost, and returns the JSON that the page hands
 * over; back leaves it with RESULT_CANCELED.
 */
public class SyvivikVerifyActivity extends Activity {

    static final String EXTRA_URL = "com.syvivik.sdk.VERIFY_URL";
    static final String EXTRA_RESULT = "com.syvivik.sdk.RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syvivik_activity_verify);

        WebView webView = findViewById(R.id.syvivik_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // The bridge is called on a background thread of the WebView.
        webView.addJavascriptInterface(new HostBridge(json -> runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, json));
            finish();
        })), "SyvivikHost");
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
