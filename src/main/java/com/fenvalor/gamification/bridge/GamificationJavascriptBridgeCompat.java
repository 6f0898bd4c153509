/*
 * Installs window.FenvalorSDK as a thin wrapper over the native window.__FenvalorNativeSDK
 * interface, passing strings through and running other values through JSON.stringify. When the
 * native object is absent it returns without setting the flag, so a later run can still install
 * the wrapper.
 */
package com.fenvalor.gamification.bridge;

/** Lets the page pass plain objects to window.FenvalorSDK.postMessage; safe to run twice. */
public final class GamificationJavascriptBridgeCompat {
    private static final String SCRIPT = "(function(){"
            + "if(window.__fenvalorBridgeCompat||!window.__FenvalorNativeSDK){return;}"
            + "window.__fenvalorBridgeCompat=true;"
            + "window.FenvalorSDK={postMessage:function(m){"
            + "window.__FenvalorNativeSDK.postMessage(typeof m==='string'?m:JSON.stringify(m));"
            + "}};"
            + "})();";

    private GamificationJavascriptBridgeCompat() {
    }

    public static String script() {
        return SCRIPT;
    }
}
