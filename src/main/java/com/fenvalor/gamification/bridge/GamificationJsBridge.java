/*
 * Decodes JSON strings posted by the page and routes each one by its 'type' to one of the injected
 * handlers, as a command object that carries the message's requestId. postMessage is the only
 * method exposed to JavaScript; unparseable input and unknown types are logged and dropped.
 * Handlers are called directly on the WebView's JavaScript bridge thread, since nothing here posts
 * them elsewhere. Only the two media-permission cases answer on the spot: their returned payloads
 * go back to the page through the emitter, while the other handlers reply on their own.
 */
package com.fenvalor.gamification.bridge;

import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import com.fenvalor.FenvalorSdk;

import org.json.JSONException;
import org.json.JSONObject;

/** The page's entry point: reads its JSON messages into commands and hands them to the handlers. */
public final class GamificationJsBridge {
    private final GamificationWebEventEmitter emitter;
    private final GamificationRecordingCommandHandler recordingHandler;
    private final GamificationRecordingInfoHandler recordingInfoHandler;
    private final GamificationWebAudioRecordingHandler webAudioHandler;
    private final GamificationWebShareFileHandler shareFileHandler;
    private final GamificationWebDownloadFileHandler downloadFileHandler;
    private final GamificationMediaPermissionHandler mediaPermissionHandler;
    private final GamificationSpeechCommandHandler speechHandler;
    private final GamificationNavigateHandler navigateHandler;
    private final GamificationCloseGameHandler closeGameHandler;
    /**
     * Run each time the page sends FENVALOR_READY.
     */
    private final Runnable onReady;

    public GamificationJsBridge(
            GamificationWebEventEmitter emitter,
            GamificationRecordingCommandHandler recordingHandler,
            GamificationRecordingInfoHandler recordingInfoHandler,
            GamificationWebAudioRecordingHandler webAudioHandler,
            GamificationWebShareFileHandler shareFileHandler,
            GamificationWebDownloadFileHandler downloadFileHandler,
            GamificationMediaPermissionHandler mediaPermissionHandler,
            GamificationSpeechCommandHandler speechHandler,
            GamificationNavigateHandler navigateHandler,
            GamificationCloseGameHandler closeGameHandler,
            Runnable onReady
    ) {
        this.emitter = emitter;
        this.recordingHandler = recordingHandler;
        this.recordingInfoHandler = recordingInfoHandler;
        this.webAudioHandler = webAudioHandler;
        this.shareFileHandler = shareFileHandler;
        this.downloadFileHandler = downloadFileHandler;
        this.mediaPermissionHandler = mediaPermissionHandler;
        this.speechHandler = speechHandler;
        this.navigateHandler = navigateHandler;
        this.closeGameHandler = closeGameHandler;
        this.onReady = onReady;
    }

    /**
     * The annotation is what makes this method callable from the page once the object is added as
     * a JavaScript interface.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        JSONObject json = parse(message);
        // A null or malformed message leaves json null, so type becomes '' and falls to default.
        // Every other case is therefore reached only with a parsed object, which the json.opt
        // calls below rely on.
        String type = json == null ? "" : text(json, "type", "");
        // A missing or JSON-null requestId becomes '', so commands never carry a null id. A
        // numeric id is converted, so 7 becomes '7'.
        String id = json == null ? "" : text(json, "requestId", "");
        switch (type) {
            case "FENVALOR_READY":
                // Runs synchronously on the bridge thread.
                onReady.run();
                break;
            case "FENVALOR_CLOSE_GAME":
                closeGameHandler.onCloseGameRequested(new GamificationCloseGameCommand(id));
                break;
            case "FENVALOR_NAVIGATE":
                // A missing deeplink becomes ''. closeGame defaults to false, so the game stays
                // open unless the page asks otherwise.
                navigateHandler.onNavigateRequested(new GamificationNavigateCommand(
                        id, text(json, "deeplink", ""), json.optBoolean("closeGame", false)));
                break;
            case "FENVALOR_START_SPEECH_RECOGNITION":
                speechHandler.onStartSpeechRequested(speech(json, id));
                break;
            case "FENVALOR_STOP_SPEECH_RECOGNITION":
                speechHandler.onStopSpeechRequested(speech(json, id));
                break;
            case "FENVALOR_START_RECORDING":
                // Start, stop and info carry no title; only share takes one, and it stays null
                // when absent.
                recordingHandler.onStartRequested(
                        new ScreenRecordingCommand(ScreenRecordingAction.START, id, null));
                break;
            case "FENVALOR_STOP_RECORDING":
                recordingHandler.onStopRequested(
                        new ScreenRecordingCommand(ScreenRecordingAction.STOP, id, null));
                break;
            case "FENVALOR_SHARE_RECORDING":
                recordingHandler.onShareRequested(new ScreenRecordingCommand(
                        ScreenRecordingAction.SHARE, id, text(json, "title", null)));
                break;
            case "FENVALOR_GET_RECORDING_INFO":
                recordingInfoHandler.onRecordingInfoRequested(
                        new ScreenRecordingCommand(ScreenRecordingAction.INFO, id, null));
                break;
            case "FENVALOR_SAVE_WEB_AUDIO_RECORDING":
                // startOffsetMs defaults to 0. base64Data and filename are passed as null when
                // missing.
                webAudioHandler.onSaveWebAudioRecordingRequested(new WebAudioRecordingCommand(
                        id,
                        text(json, "base64Data", null),
                        text(json, "filename", null),
                        json.optLong("startOffsetMs", 0L)));
                break;
            // Begin, finish and cancel all go through file(), so each carries the filename, MIME
            // type, size and chooser title; chunks carry only an index and data.
            case "FENVALOR_SHARE_FILE_BEGIN":
                shareFileHandler.onShareFileBegin(file(json, id));
                break;
            case "FENVALOR_SHARE_FILE_CHUNK":
                shareFileHandler.onShareFileChunk(chunk(json, id));
                break;
            case "FENVALOR_SHARE_FILE_FINISH":
                shareFileHandler.onShareFileFinish(file(json, id));
                break;
            case "FENVALOR_SHARE_FILE_CANCEL":
                shareFileHandler.onShareFileCancel(file(json, id));
                break;
            // Downloads use the same message shapes and command types as shares, but go to a
            // separate handler.
            case "FENVALOR_DOWNLOAD_FILE_BEGIN":
                downloadFileHandler.onDownloadFileBegin(file(json, id));
                break;
            case "FENVALOR_DOWNLOAD_FILE_CHUNK":
                downloadFileHandler.onDownloadFileChunk(chunk(json, id));
                break;
            case "FENVALOR_DOWNLOAD_FILE_FINISH":
                downloadFileHandler.onDownloadFileFinish(file(json, id));
                break;
            case "FENVALOR_DOWNLOAD_FILE_CANCEL":
                downloadFileHandler.onDownloadFileCancel(file(json, id));
                break;
            case "FENVALOR_CHECK_MEDIA_PERMISSIONS":
                // The handler's returned payload is emitted to the page at once; a null return
                // sends nothing.
                emit(mediaPermissionHandler.onCheckMediaPermissions(permission(json, id)));
                break;
            case "FENVALOR_REQUEST_MEDIA_PERMISSIONS":
                emit(mediaPermissionHandler.onRequestMediaPermissions(permission(json, id)));
                break;
            default:
                // Logs the raw message, including text that was not valid JSON.
                FenvalorSdk.logger.debug("GAMIFICATION bridge ignored message: %s", message);
                break;
        }
    }

    @Nullable
    private static JSONObject parse(@Nullable String message) {
        if (message == null) {
            return null;
        }
        try {
            return new JSONObject(message);
        } catch (JSONException exception) {
            return null;
        }
    }

    /** The string value, or fallback when the key is missing or JSON null. */
    private static String text(JSONObject json, String key, @Nullable String fallback) {
        // optString would turn JSON null into the text 'null', so isNull is checked first. A
        // non-string value is converted, so 5 becomes '5'.
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    private static SpeechRecognitionCommand speech(JSONObject json, String id) {
        // locale is null when absent; partialResults defaults to true.
        return new SpeechRecognitionCommand(
                id, text(json, "locale", null), json.optBoolean("partialResults", true));
    }

    private static WebShareFileCommand file(JSONObject json, String id) {
        return new WebShareFileCommand(
                id,
                text(json, "filename", null),
                text(json, "mimeType", null),
                json.optLong("sizeBytes", 0L),
                text(json, "chooserTitle", null));
    }

    private static WebShareFileChunkCommand chunk(JSONObject json, String id) {
        // chunkIndex is -1 when missing or not numeric, which keeps it apart from chunk 0.
        return new WebShareFileChunkCommand(
                id, json.optInt("chunkIndex", -1), text(json, "base64Data", null));
    }

    private static GamificationMediaPermissionCommand permission(JSONObject json, String id) {
        // openSettingsIfBlocked defaults to false.
        return new GamificationMediaPermissionCommand(
                id, json.optBoolean("openSettingsIfBlocked", false));
    }

    /**
     * A null payload emits nothing.
     */
    private void emit(@Nullable JSONObject payload) {
        if (payload != null) {
            emitter.emit(payload);
        }
    }
}
