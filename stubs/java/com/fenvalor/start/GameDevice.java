// Stand-in for the host app and the device under Robolectric, used by the start and the tests: the
// host sets FenvalorSdk up and calls GamificationActivity's own start methods; the device plays the
// renderer (page loaded), the system dialogs (permissions, capture consent), the recording service's
// host, a speech recognizer, a browser app for https links, and hands page messages to the
// registered FenvalorSDK interface as the WebView would.
package com.fenvalor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.fenvalor.FenvalorSdk;
import com.fenvalor.GamificationActivity;
import com.fenvalor.R;
import com.fenvalor.gamification.recording.GamificationRecordingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class GameDevice {

    public static final String UID = "user-42";
    public static final String PORTAL_ID = "portal-7";
    public static final String PROPS_ID = "props-3";
    public static final String TOKEN = "token-abc";
    private static final String PAYLOAD_PREFIX = "window.dispatchEvent(new MessageEvent('message', {data: ";
    private static final String PAYLOAD_SUFFIX = "}));";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> serviceActions = new ArrayList<>();
    public final DeviceMediaStore mediaStore =
            Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    private ActivityController<GamificationActivity> controller;
    private ServiceController<GamificationRecordingService> service;
    private ShadowActivity.PermissionsRequest answeredPermissions;
    private IMediaProjectionCallback projectionCallback;
    private int toastsSeen;
    private int scriptsSeen;

    public GameDevice(String apiBaseUrl) {
        FenvalorSdk.setup(apiBaseUrl, UID, PORTAL_ID, PROPS_ID, TOKEN);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, https);
    }

    /** Runs the host app's start call, brings the activity it started to resumed and lets its game load. */
    public GamificationActivity launch(Runnable hostStart) {
        hostStart.run();
        controller = Robolectric.buildActivity(
                GamificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!activity().isFinishing() && loadedUrl() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (loadedUrl() != null) {
            shadowOf(webView()).getWebViewClient().onPageFinished(webView(), loadedUrl());
        }
        settle();
        return activity();
    }

    public GamificationActivity activity() {
        return controller.get();
    }

    public WebView webView() {
        return activity().findViewById(R.id.webview_gamification);
    }

    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Hands a message to the FenvalorSDK interface as the page's script would. */
    public void send(String message) throws Exception {
        Object bridge = shadowOf(webView()).getJavascriptInterface("FenvalorSDK");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class)
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {String.class})) {
                method.invoke(bridge, message);
            }
        }
        settle();
    }

    public void tapClose() {
        activity().findViewById(R.id.btn_close).performClick();
        settle();
    }

    public void pressBack() {
        activity().onBackPressed();
        settle();
    }

    /** Answers the pending permission dialog, or else the pending capture-consent screen. */
    public boolean answer(boolean grant) {
        ShadowActivity shadowActivity = shadowOf(activity());
        ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
        if (request != null && request != answeredPermissions) {
            answeredPermissions = request;
            int[] results = new int[request.requestedPermissions.length];
            for (String permission : request.requestedPermissions) {
                if (grant) {
                    shadowOf(app).grantPermissions(permission);
                } else {
                    shadowOf(app).denyPermissions(permission);
                }
                // after a first denial the app may ask again; a second one blocks the permission
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission,
                        !grant && !activity().shouldShowRequestPermissionRationale(permission));
            }
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // the permission dialog's answer, delivered as the system delivers it
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            ReflectionHelpers.callInstanceMethod(Activity.class, activity(), "dispatchActivityResult",
                    ClassParameter.from(String.class, "@android:requestPermissions:"),
                    ClassParameter.from(int.class, request.requestCode),
                    ClassParameter.from(int.class, Activity.RESULT_OK),
                    ClassParameter.from(Intent.class, answer),
                    ClassParameter.from(String.class, "device"));
        } else {
            Intent consentScreen = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
            ShadowActivity.IntentForResult consent;
            do {
                consent = shadowActivity.getNextStartedActivityForResult();
            } while (consent != null && !consent.intent.filterEquals(consentScreen));
            if (consent == null) {
                return false;
            }
            shadowActivity.callOnActivityResult(consent.requestCode,
                    grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? captureConsent() : null);
        }
        settle();
        return true;
    }

    /**
     * The result data of a granted capture consent: the system hands the app a projection token in
     * it, from which MediaProjectionManager.getMediaProjection builds the projection. This token is
     * the device's part: it answers the projection's calls, keeps the callback through which the
     * system tells that the capture ended, and captures nothing.
     */
    private Intent captureConsent() {
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "start":
                        case "registerCallback":
                            projectionCallback = (IMediaProjectionCallback) args[0];
                            return null;
                        case "stop":
                            projectionCallback = null;
                            return null;
                        case "isValid":
                        case "canProjectAudio":
                        case "canProjectVideo":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                    }
                });
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return token;
            }
        });
        return new Intent().putExtras(extras);
    }

    /** The system ends the capture (status bar, screen lock) and tells the projection's callback. */
    public boolean endCapture() throws RemoteException {
        IMediaProjectionCallback callback = projectionCallback;
        if (callback == null) {
            return false;
        }
        projectionCallback = null;
        callback.onStop();
        settle();
        return true;
    }

    public void grantPermissions(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Leaves the app (to the settings page) and comes back to it. */
    public void returnToApp() {
        controller.pause().stop().restart().start().resume();
        settle();
    }

    /** Installs a speech recognition service on the device. */
    public void installRecognizer() {
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(
                recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** Delivers what the recognizer heard, as partial or final results; false when no recognizer listens. */
    public boolean hear(String text, boolean isFinal) {
        SpeechRecognizer latest = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (latest == null || shadowOf(latest).isDestroyed()) {
            return false;
        }
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        ShadowSpeechRecognizer recognizer = shadowOf(latest);
        if (isFinal) {
            results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.9f});
            recognizer.triggerOnResults(results);
        } else {
            recognizer.triggerOnPartialResults(results);
        }
        settle();
        return true;
    }

    /** The page asks the WebView for capture resources; the answer is kept in the request. */
    public CaptureRequest requestCapture(String... resources) {
        CaptureRequest request = new CaptureRequest(resources);
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(request);
        settle();
        return request;
    }

    /** Runs the main looper, the background threads' loopers and the recording service until idle. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (runServices()) {
                continue;
            }
            long next = ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().toMillis();
            long now = SystemClock.uptimeMillis();
            if (next == 0 || next - now > 1_000) {
                return;
            }
            ShadowLooper.idleMainLooper(Math.max(0, next - now), java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private boolean runServices() {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            serviceActions.add(intent.getAction());
            if (service == null) {
                service = Robolectric.buildService(GamificationRecordingService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, serviceActions.size());
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            ran = true;
        }
        return ran;
    }

    /** The scripts evaluated in the page since the last call. */
    public List<String> takeScripts() {
        List<String> all = ((RecordingWebViewShadow) Shadow.extract(webView())).getEvaluatedScripts();
        List<String> taken = new ArrayList<>(all.subList(scriptsSeen, all.size()));
        scriptsSeen = all.size();
        return taken;
    }

    /** The payloads the page received since the last call. */
    public List<JSONObject> takePayloads() throws JSONException {
        List<JSONObject> payloads = new ArrayList<>();
        for (String script : takeScripts()) {
            JSONObject payload = payloadOf(script);
            if (payload != null) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    /** The payload that a script delivers to the page, or null for another script. */
    public static JSONObject payloadOf(String script) throws JSONException {
        if (!script.startsWith(PAYLOAD_PREFIX) || !script.endsWith(PAYLOAD_SUFFIX)) {
            return null;
        }
        return new JSONObject(script.substring(PAYLOAD_PREFIX.length(), script.length() - PAYLOAD_SUFFIX.length()));
    }

    /** The text of the last toast shown since the last call, or null. */
    public String takeToast() {
        int shown = ShadowToast.shownToastCount();
        String text = shown > toastsSeen ? ShadowToast.getTextOfLatestToast() : null;
        toastsSeen = shown;
        return text;
    }

    /** The activities started since the last call, in order. */
    public List<Intent> takeStartedActivities() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            intents.add(0, intent); // Robolectric hands out the latest first
        }
        return intents;
    }

    /** The recording service's actions run since the last call. */
    public List<String> takeServiceActions() {
        List<String> actions = new ArrayList<>(serviceActions);
        serviceActions.clear();
        return actions;
    }

    /** A WebView permission request as the page's getUserMedia makes it. */
    public static final class CaptureRequest extends PermissionRequest {
        private final String[] resources;
        public String[] granted;
        public boolean denied;

        CaptureRequest(String[] resources) {
            this.resources = resources;
        }

        @Override
        public android.net.Uri getOrigin() {
            return android.net.Uri.parse("https://games.fenvalor.example");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }
}
