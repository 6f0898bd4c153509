/*
 * Builds a GamificationJsBridge inside a Robolectric activity and checks that malformed or unknown
 * messages sent to postMessage reach none of its collaborators. bridge() fills every constructor
 * slot after the first with a single logging proxy, so any call on a collaborator shows up in
 * calls.
 */
package com.fenvalor.gamification.bridge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenvalor.OSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GamificationJsBridgeTest {
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final OSWebView webView = new OSWebView(activity, null);

    private GamificationJsBridge bridge() throws Exception {
        activity.setContentView(webView);
        // Uses the first public constructor and assumes its first parameter takes the event
        // emitter; every other parameter type must be an interface, or Proxy.newProxyInstance
        // throws.
        Constructor<?> k = GamificationJsBridge.class.getConstructors()[0];
        Class<?>[] t = k.getParameterTypes();
        Object[] args = new Object[t.length];
        // One proxy implements all remaining parameter types and fills every slot; each call on it
        // records the method name and returns null.
        Arrays.fill(args, Proxy.newProxyInstance(getClass().getClassLoader(),
                Arrays.copyOfRange(t, 1, t.length), (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                }));
        // Slot 0 gets a real emitter on the web view, so its output is not recorded in calls.
        args[0] = new GamificationWebEventEmitter(webView);
        return (GamificationJsBridge) k.newInstance(args);
    }

    @Test
    public void ignoresBadMessages() throws Exception {
        GamificationJsBridge bridge = bridge();
        for (String m : new String[]{null, "{bad", "{requestId:'r'}", "{type:'FENVALOR_NOPE'}"}) {
            bridge.postMessage(m);
        }
        // An empty list means none of the messages reached a collaborator: null, unparseable JSON,
        // a message with no type, and an unknown type.
        assertEquals(Collections.emptyList(), calls);
    }
}
