package com.syvivik.sdk;

import android.webkit.JavascriptInterface;

/**
 * Exposed methods are called from page script on a WebView thread rather than the main thread, so
 * listeners must switch threads before touching views.
 */
public final class HostBridge {
    public interface Listener {
        void onResult(String jsonResult);
    }

    private final Listener listener;

    public HostBridge(Listener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onResult(String jsonResult) {
        // A null listener drops results silently.
        if (listener != null) listener.onResult(jsonResult);
    }

    @JavascriptInterface
    public void postMessage(String jsonResult) {
        // Lets pages that call postMessage reach the same listener as onResult.
        onResult(jsonResult);
    }
}
