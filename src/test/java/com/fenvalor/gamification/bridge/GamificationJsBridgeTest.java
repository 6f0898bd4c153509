package com.fenvalor.gamification.bridge;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenvalor.OSWebView;
import com.fenvalor.start.GameDevice;
import com.fenvalor.start.RecordingWebViewShadow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class GamificationJsBridgeTest {
    private static final String F = ",filename:'a.png',mimeType:'image/png',sizeBytes:9,chooserTitle:'T'";
    private static final String E = "{ChooserTitle=T, Filename=a.png, MimeType=image/png,"
            + " NormalizedMimeType=image/png, RequestId=r, SanitizedFilename=a.png, SizeBytes=9}";
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final OSWebView webView = new OSWebView(activity);

    private GamificationJsBridge bridge() throws Exception {
        activity.setContentView(webView);
        Constructor<?> k = GamificationJsBridge.class.getConstructors()[0];
        Class<?>[] t = k.getParameterTypes();
        Object[] args = new Object[t.length];
        Arrays.fill(args, Proxy.newProxyInstance(getClass().getClassLoader(),
                Arrays.copyOfRange(t, 1, t.length), (p, m, a) -> {
                    String call = m.getName() + fields(a == null ? null : a[0]);
                    calls.add(call);
                    return m.getReturnType() == JSONObject.class ? new JSONObject().put("type", call) : null;
                }));
        args[0] = new GamificationWebEventEmitter(webView);
        return (GamificationJsBridge) k.newInstance(args);
    }

    private static String fields(Object o) throws Exception {
        Map<String, Object> m = new TreeMap<>();
        for (Method g : o == null ? new Method[0] : o.getClass().getMethods()) {
            if (g.getDeclaringClass() == o.getClass() && g.getParameterCount() == 0) {
                m.put(g.getName().replaceFirst("^(get|is|should)", ""), g.invoke(o));
            }
        }
        return m.toString();
    }

    @Test
    public void ignoresBadMessages() throws Exception {
        GamificationJsBridge bridge = bridge();
        for (String m : new String[]{null, "{bad", "{requestId:'r'}", "{type:'FENVALOR_NOPE'}"}) {
            bridge.postMessage(m);
        }
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void routesEachType() throws Exception {
        String[][] cases = {
                {"READY", "", "run{}"},
                {"CLOSE_GAME", "", "onCloseGameRequested{RequestId=r}"},
                {"NAVIGATE", ",deeplink:'app://x',closeGame:true",
                        "onNavigateRequested{CloseGame=true, Deeplink=app://x, RequestId=r}"},
                {"START_SPEECH_RECOGNITION", ",locale:'de-DE'",
                        "onStartSpeechRequested{Locale=de-DE, PartialResults=true, RequestId=r}"},
                {"STOP_SPEECH_RECOGNITION", ",partialResults:false",
                        "onStopSpeechRequested{Locale=null, PartialResults=false, RequestId=r}"},
                {"START_RECORDING", "", "onStartRequested{Action=START, RequestId=r, Title=null}"},
                {"STOP_RECORDING", "", "onStopRequested{Action=STOP, RequestId=r, Title=null}"},
                {"SHARE_RECORDING", ",title:'T'", "onShareRequested{Action=SHARE, RequestId=r, Title=T}"},
                {"GET_RECORDING_INFO", "", "onRecordingInfoRequested{Action=INFO, RequestId=r, Title=null}"},
                {"SAVE_WEB_AUDIO_RECORDING", ",base64Data:'QQ==',filename:'a.webm',startOffsetMs:1500",
                        "onSaveWebAudioRecordingRequested{Base64Data=QQ==, Filename=a.webm,"
                                + " RequestId=r, StartOffsetMs=1500}"},
                {"SHARE_FILE_BEGIN", F, "onShareFileBegin" + E},
                {"SHARE_FILE_CHUNK", ",chunkIndex:2,base64Data:'QQ=='",
                        "onShareFileChunk{Base64Data=QQ==, ChunkIndex=2, RequestId=r}"},
                {"SHARE_FILE_FINISH", F, "onShareFileFinish" + E},
                {"SHARE_FILE_CANCEL", F, "onShareFileCancel" + E},
                {"DOWNLOAD_FILE_BEGIN", F, "onDownloadFileBegin" + E},
                {"DOWNLOAD_FILE_CHUNK", ",chunkIndex:0,base64Data:'Qg=='",
                        "onDownloadFileChunk{Base64Data=Qg==, ChunkIndex=0, RequestId=r}"},
                {"DOWNLOAD_FILE_FINISH", F, "onDownloadFileFinish" + E},
                {"DOWNLOAD_FILE_CANCEL", F, "onDownloadFileCancel" + E},
                {"CHECK_MEDIA_PERMISSIONS", "", "onCheckMediaPermissions{OpenSettingsIfBlocked=false, RequestId=r}"},
                {"REQUEST_MEDIA_PERMISSIONS", ",openSettingsIfBlocked:true",
                        "onRequestMediaPermissions{OpenSettingsIfBlocked=true, RequestId=r}"},
        };
        GamificationJsBridge bridge = bridge();
        for (String[] c : cases) {
            calls.clear();
            bridge.postMessage("{type:'FENVALOR_" + c[0] + "',requestId:'r'" + c[1] + "}");
            assertEquals(c[0], Collections.singletonList(c[2]), calls);
        }
        ShadowLooper.idleMainLooper();
        List<String> emitted = new ArrayList<>();
        for (String s : ((RecordingWebViewShadow) Shadow.extract(webView)).getEvaluatedScripts()) {
            emitted.add(GameDevice.payloadOf(s).getString("type"));
        }
        assertEquals(Arrays.asList(cases[18][2], cases[19][2]), emitted);
    }
}
