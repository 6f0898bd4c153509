/*
 * Sends a payload to the page by running script that dispatches a window 'message' event, with the
 * payload's JSON text inlined as the data object.
 */
package com.fenvalor.gamification.bridge;

import com.fenvalor.OSWebView;

import org.json.JSONObject;

/** Delivers payloads to the page as a window 'message' event. */
public final class GamificationWebEventEmitter {
    private final OSWebView webView;

    public GamificationWebEventEmitter(OSWebView webView) {
        this.webView = webView;
    }

    public void emit(JSONObject payload) {
        if (webView == null || payload == null) {
            return;
        }
        final String script = "window.dispatchEvent(new MessageEvent('message', {data: "
                + payload + "}));";
        // post moves the call onto the WebView's UI thread, where evaluateJavascript must run, so
        // emit can be called from the bridge thread.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
