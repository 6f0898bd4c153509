package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.core.content.FileProvider;

import com.fenvalor.gamification.bridge.GamificationJavascriptBridgeCompat;
import com.fenvalor.gamification.recording.GamificationRecordingService;
import com.fenvalor.start.GameDevice;
import com.fenvalor.stubs.GameApiServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The jobs, each run from the host's start call through the activity and its registered bridge. */
@RunWith(RobolectricTestRunner.class)
public class GamificationActivityTest {

    private static final String PNG_HEAD = "iVBORw0KGgo=";
    private static final String PNG_TAIL = "AAAADQ==";
    private static HttpServer api;
    private final Context context = RuntimeEnvironment.getApplication();
    private GameDevice device;

    @BeforeClass
    public static void startApi() throws Exception {
        api = GameApiServer.start(0, Paths.get("stubs/games.json"));
    }

    @AfterClass
    public static void stopApi() {
        api.stop(0);
    }

    @Before
    public void setUp() {
        device = new GameDevice(GameApiServer.baseUrl(api));
        // FileProvider keeps each authority's roots, made from an earlier test's folders
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void opensGameByIdAndFinishesOnUnknownGame() {
        GamificationActivity activity = device.launch(() -> GamificationActivity.start(context, "game-2"));
        assertEquals("https://games.fenvalor.example/quiz/index.html", device.loadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_close).getVisibility());
        assertFalse(activity.isFinishing());

        activity = device.launch(() -> GamificationActivity.start(context, "game-9"));
        assertTrue(activity.isFinishing());
        assertEquals("Failed to load game: HTTP 404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensGameByCodeAndFinishesWithoutUrl() {
        GamificationActivity activity = device.launch(() -> GamificationActivity.startByCode(context, "SPIN"));
        assertEquals("https://games.fenvalor.example/spin/index.html", device.loadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_close).getVisibility());

        activity = device.launch(() -> GamificationActivity.startByCode(context, "EMPTY"));
        assertTrue(activity.isFinishing());
        assertEquals("Game URL not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnlyToastsAndCloseButtonFinishes() {
        GamificationActivity activity = device.launch(() -> GamificationActivity.start(context, "game-1"));
        device.pressBack();
        assertFalse(activity.isFinishing());
        assertEquals("Please use the close button to exit.", ShadowToast.getTextOfLatestToast());
        device.tapClose();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readyInjectsCompatScriptAndPostsSdkData() throws Exception {
        device.launch(() -> GamificationActivity.start(context, "game-1", " https://host.example/p "));
        device.takeScripts();
        device.send(message("FENVALOR_READY", ""));
        List<String> scripts = device.takeScripts();
        assertEquals(GamificationJavascriptBridgeCompat.script(), scripts.get(0));
        JSONObject data = GameDevice.payloadOf(scripts.get(1));
        assertEquals("FENVALOR_SDK_DATA", data.getString("type"));
        assertEquals(Arrays.asList(GameDevice.UID, GameDevice.TOKEN, GameDevice.PORTAL_ID, GameDevice.PROPS_ID,
                        "https://host.example/p"),
                Arrays.asList(data.getString("uid"), data.getString("token"), data.getString("portalId"),
                        data.getString("propsId"), data.getString("sourceUrl")));
        assertTrue(data.getJSONObject("capabilities").getBoolean("nativeCloseGameAvailable"));
    }

    @Test
    public void closeGameMessageFinishesBetweenClosingAndClosed() throws Exception {
        GamificationActivity activity = launch();
        device.send(message("FENVALOR_CLOSE_GAME", "c1"));
        assertEquals(Arrays.asList("closing", "closed"), statuses());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigateOpensLinksAndReportsEachOutcome() throws Exception {
        GamificationActivity activity = launch();
        device.send(message("FENVALOR_NAVIGATE", "n1", "deeplink", "https://fenvalor.example/x"));
        assertEquals(Arrays.asList("opening", "opened"), statuses());
        assertEquals(Uri.parse("https://fenvalor.example/x"), device.takeStartedActivities().get(0).getData());
        device.send(message("FENVALOR_NAVIGATE", "n2", "deeplink", "myapp://x"));
        assertEquals(Arrays.asList("opening", "open_failed"), statuses());
        device.send(message("FENVALOR_NAVIGATE", "n3", "deeplink", "fenvalor.example"));
        assertEquals(Arrays.asList("invalid_deeplink"), statuses());
        assertFalse(activity.isFinishing());
        device.send(message("FENVALOR_NAVIGATE", "n4", "deeplink", "https://fenvalor.example/y", "closeGame", true));
        assertEquals(Arrays.asList("opening"), statuses());
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_VIEW, device.takeStartedActivities().get(0).getAction());
    }

    @Test
    public void speechRecognitionReportsStatesAndResults() throws Exception {
        launch();
        device.send(message("FENVALOR_START_SPEECH_RECOGNITION", "s1"));
        device.installRecognizer();
        device.send(message("FENVALOR_START_SPEECH_RECOGNITION", "s2"));
        device.grantPermissions(Manifest.permission.RECORD_AUDIO);
        device.send(message("FENVALOR_START_SPEECH_RECOGNITION", "s3"));
        device.send(message("FENVALOR_START_SPEECH_RECOGNITION", "s4"));
        assertEquals(Arrays.asList("unsupported_api", "permission_denied", "started", "recording_already_active"),
                statuses());
        device.hear("hel", false);
        device.hear("hello", true);
        List<JSONObject> payloads = device.takePayloads();
        assertEquals("hel", payloads.get(0).getString("transcript"));
        assertFalse(payloads.get(0).getBoolean("isFinal"));
        assertEquals("hello", payloads.get(1).getString("transcript"));
        assertTrue(payloads.get(1).getBoolean("isFinal"));
        assertEquals("stopped", payloads.get(2).getString("status"));
        device.send(message("FENVALOR_START_SPEECH_RECOGNITION", "s5"));
        device.send(message("FENVALOR_STOP_SPEECH_RECOGNITION", "s6"));
        assertEquals(Arrays.asList("started", "stopped"), statuses());
    }

    @Test
    public void mediaPermissionsAreCheckedRequestedAndSentToSettings() throws Exception {
        launch();
        device.send(message("FENVALOR_CHECK_MEDIA_PERMISSIONS", "p1"));
        JSONObject check = device.takePayloads().get(0);
        assertEquals("not_determined", check.getString("camera"));
        device.send(message("FENVALOR_REQUEST_MEDIA_PERMISSIONS", "p2", "openSettingsIfBlocked", true));
        assertTrue(device.answer(false));
        device.send(message("FENVALOR_REQUEST_MEDIA_PERMISSIONS", "p3", "openSettingsIfBlocked", true));
        assertTrue(device.answer(false));
        assertEquals(Arrays.asList("prompted", "denied", "prompted", "denied"), statuses());
        device.send(message("FENVALOR_REQUEST_MEDIA_PERMISSIONS", "p4", "openSettingsIfBlocked", true));
        assertEquals(Arrays.asList("opened_settings"), statuses());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, last(device.takeStartedActivities()).getAction());
        device.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        device.returnToApp();
        JSONObject changed = device.takePayloads().get(0);
        assertEquals("FENVALOR_MEDIA_PERMISSIONS_CHANGED", changed.getString("type"));
        assertEquals("granted", changed.getString("microphone"));
        device.send(message("FENVALOR_REQUEST_MEDIA_PERMISSIONS", "p5"));
        assertEquals(Arrays.asList("granted"), statuses());
    }

    @Test
    public void webViewCaptureRequestGrantsHeldResourcesOnly() {
        launch();
        assertTrue(device.requestCapture(PermissionRequest.RESOURCE_MIDI_SYSEX).denied);
        device.grantPermissions(Manifest.permission.RECORD_AUDIO);
        GameDevice.CaptureRequest request = device.requestCapture(
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertNull(request.granted);
        device.answer(false);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE), Arrays.asList(request.granted));
    }

    @Test
    public void screenRecordingStartsStopsAndShares() throws Exception {
        launch();
        startRecording("r1");
        assertEquals(Arrays.asList("started"), statuses());
        assertTrue(GamificationRecordingService.isForegroundMediaProjectionActive());
        device.send(message("FENVALOR_STOP_RECORDING", "r2"));
        assertEquals(Arrays.asList("stopped"), statuses());
        assertFalse(GamificationRecordingService.isForegroundMediaProjectionActive());
        assertEquals(Arrays.asList("com.fenvalor.gamification.recording.START",
                "com.fenvalor.gamification.recording.STOP"), device.takeServiceActions());
        device.send(message("FENVALOR_GET_RECORDING_INFO", "r3"));
        assertTrue(device.takePayloads().get(0).getBoolean("available"));
        device.send(message("FENVALOR_SHARE_RECORDING", "r4", "title", "Look"));
        assertEquals(Arrays.asList("share_opened"), statuses());
        Intent chooser = last(device.takeStartedActivities());
        assertEquals("Look", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fenvalor.fenvalor.fileprovider", stream.getAuthority());
        device.send(message("FENVALOR_START_RECORDING", "r5"));
        assertTrue(device.answer(true));
        assertTrue(device.endCapture());
        device.send(message("FENVALOR_STOP_RECORDING", "r6"));
        assertEquals(Arrays.asList("started", "stopped"), statuses());
    }

    @Test
    public void closingTheGameStopsAnActiveRecording() throws Exception {
        launch();
        startRecording("r1");
        device.takePayloads();
        device.tapClose();
        assertEquals(Arrays.asList("stopped"), statuses());
        assertTrue(device.activity().isFinishing());
    }

    @Test
    @Config(shadows = BusyEncoderShadow.class)
    public void webAudioIsSavedAndMergedAtTheNextStop() throws Exception {
        launch();
        device.send(message("FENVALOR_SAVE_WEB_AUDIO_RECORDING", "a1", "base64Data", ""));
        device.send(message("FENVALOR_SAVE_WEB_AUDIO_RECORDING", "a2", "base64Data", "GkXfow==",
                "filename", "../escape.webm"));
        device.send(message("FENVALOR_SAVE_WEB_AUDIO_RECORDING", "a3", "base64Data", "data:audio/webm;base64,GkXfow==",
                "startOffsetMs", 120));
        List<JSONObject> payloads = device.takePayloads();
        assertEquals(Arrays.asList("invalid_payload", "invalid_payload", "saved"), statuses(payloads));
        assertEquals(4, payloads.get(2).getLong("sizeBytes"));
        startRecording("r1");
        device.takePayloads();
        device.send(message("FENVALOR_STOP_RECORDING", "r2"));
        payloads = device.takePayloads();
        assertTrue(payloads.get(0).getBoolean("processing"));
        assertEquals("stopped", payloads.get(1).getString("status"));
        JSONObject info = last(payloads);
        assertFalse(info.getBoolean("processing"));
        assertTrue(info.getString("filename").startsWith("merged_fenvalor-recording-"));
        assertEquals(16 + 4, info.getLong("sizeBytes")); // the recorder's 16-byte file and the page's 4 bytes

        // an audio encoder with no free input buffer at its first ask still gets all of the page's audio
        BusyEncoderShadow.busyAtFirstAsk = true;
        device.send(message("FENVALOR_SAVE_WEB_AUDIO_RECORDING", "a4", "base64Data", "GkXfow=="));
        device.send(message("FENVALOR_START_RECORDING", "r3"));
        assertTrue(device.answer(true));
        device.send(message("FENVALOR_STOP_RECORDING", "r4"));
        assertEquals(16 + 4, last(device.takePayloads()).getLong("sizeBytes"));
        assertFalse(BusyEncoderShadow.busyAtFirstAsk);
    }

    @Test
    public void sharedFileIsWrittenInOrderAndOpenedInChooser() throws Exception {
        launch();
        device.send(message("FENVALOR_SHARE_FILE_BEGIN", "f1", "filename", "shot.png", "mimeType", "image/png",
                "sizeBytes", 12, "chooserTitle", "Share it"));
        device.send(chunk("FENVALOR_SHARE_FILE_CHUNK", "f1", 0, PNG_HEAD));
        device.send(chunk("FENVALOR_SHARE_FILE_CHUNK", "f1", 2, PNG_TAIL));
        device.send(chunk("FENVALOR_SHARE_FILE_CHUNK", "f1", 1, PNG_TAIL));
        device.send(message("FENVALOR_SHARE_FILE_FINISH", "f1"));
        device.send(chunk("FENVALOR_SHARE_FILE_CHUNK", "f9", 0, PNG_HEAD));
        device.send(message("FENVALOR_SHARE_FILE_BEGIN", "f2", "sizeBytes", 5));
        device.send(chunk("FENVALOR_SHARE_FILE_CHUNK", "f2", 0, PNG_TAIL));
        device.send(message("FENVALOR_SHARE_FILE_FINISH", "f2"));
        device.send(message("FENVALOR_SHARE_FILE_BEGIN", "f3"));
        device.send(message("FENVALOR_SHARE_FILE_CANCEL", "f3"));
        assertEquals(Arrays.asList("initialized", "chunk_saved", "chunk_out_of_order", "chunk_saved", "share_opened",
                "missing_session", "initialized", "chunk_saved", "size_mismatch", "initialized", "cancelled"),
                statuses());
        Intent chooser = device.takeStartedActivities().get(0);
        assertEquals("Share it", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("content://com.fenvalor.fenvalor.fileprovider/fenvalor_web_share/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void downloadedPictureIsCheckedAndSavedToGallery() throws Exception {
        launch();
        download("d1", "shot.png", "image/png", PNG_HEAD, PNG_TAIL);
        download("d2", "bad.png", "image/png", "AAAA");
        download("d3", "anim.gif", "image/gif", "R0lGODlh");
        List<JSONObject> payloads = device.takePayloads();
        List<String> finals = new ArrayList<>();
        for (JSONObject payload : payloads) {
            if (!payload.getString("status").matches("initialized|chunk_saved")) {
                finals.add(payload.getString("status") + " " + payload.optString("reason"));
            }
        }
        assertEquals(Arrays.asList("saved ", "invalid_file header_mismatch", "invalid_file unsupported_media_type"),
                finals);
        assertEquals(1, device.mediaStore.items.size());
        assertEquals("Pictures/Fenvalor", device.mediaStore.items.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(12, Files.size(device.mediaStore.file(0).toPath()));
    }

    private GamificationActivity launch() {
        GamificationActivity activity = device.launch(() -> GamificationActivity.start(context, "game-1"));
        device.takeScripts();
        return activity;
    }

    private void startRecording(String requestId) throws Exception {
        device.send(message("FENVALOR_START_RECORDING", requestId));
        assertTrue(device.answer(true));
        assertTrue(device.answer(true));
    }

    private void download(String requestId, String filename, String mimeType, String... chunks) throws Exception {
        device.send(message("FENVALOR_DOWNLOAD_FILE_BEGIN", requestId, "filename", filename, "mimeType", mimeType));
        for (int i = 0; i < chunks.length; i++) {
            device.send(chunk("FENVALOR_DOWNLOAD_FILE_CHUNK", requestId, i, chunks[i]));
        }
        device.send(message("FENVALOR_DOWNLOAD_FILE_FINISH", requestId));
    }

    private static String chunk(String type, String requestId, int index, String base64) throws Exception {
        return message(type, requestId, "chunkIndex", index, "base64Data", base64);
    }

    private static String message(String type, String requestId, Object... fields) throws Exception {
        JSONObject message = new JSONObject().put("type", type).put("requestId", requestId);
        for (int i = 0; i < fields.length; i += 2) {
            message.put((String) fields[i], fields[i + 1]);
        }
        return message.toString();
    }

    private List<String> statuses() throws Exception {
        return statuses(device.takePayloads());
    }

    private static List<String> statuses(List<JSONObject> payloads) throws Exception {
        List<String> statuses = new ArrayList<>();
        for (JSONObject payload : payloads) {
            statuses.add(payload.getString("status"));
        }
        return statuses;
    }

    private static <T> T last(List<T> items) {
        return items.get(items.size() - 1);
    }

    /** Robolectric's codecs, except that an encoder may answer its first ask for input as a busy one does. */
    @Implements(MediaCodec.class)
    public static class BusyEncoderShadow extends ShadowMediaCodec {
        static boolean busyAtFirstAsk;
        private boolean encoder;

        @Implementation
        @Override
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            super.__constructor__(name, nameIsType, encoder);
            this.encoder = encoder;
        }

        @Implementation
        @Override
        protected int native_dequeueInputBuffer(long timeoutUs) {
            if (encoder && busyAtFirstAsk) {
                busyAtFirstAsk = false;
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            return super.native_dequeueInputBuffer(timeoutUs);
        }
    }
}
