package com.fenvalor;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The game WebView, inflated from the activity's layout. */
public class OSWebView extends WebView {
    public OSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
