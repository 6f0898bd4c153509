// Device stand-in: Robolectric's ShadowWebView keeps only the last evaluated script; this shadow,
// registered in robolectric.properties, keeps each one, as the page would receive them.
package com.fenvalor.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {

    private final List<String> evaluatedScripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    public List<String> getEvaluatedScripts() {
        return evaluatedScripts;
    }
}
