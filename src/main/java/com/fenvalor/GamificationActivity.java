/*
 * Hosts a full-screen WebView game. It reads a game id or game code from the launch extras,
 * fetches the game's details through the SDK singleton, and loads the returned template URL. One
 * JavaScript bridge object, registered under two names, receives page commands and hands them to
 * per-feature handlers. UI work goes through runOnUiThread, and chunked file work is posted to a
 * single background HandlerThread. Screen recording runs through a coordinator whose host
 * callbacks start a foreground service, poll until it is ready, and start the recorder; on stop, a
 * saved page audio clip can be muxed into the video in the background. Every outcome returns to
 * the page as a JSON event through the web event emitter.
 */
package com.fenvalor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.fenvalor.gamification.GamificationSourceUrl;
import com.fenvalor.gamification.bridge.GamificationCloseGameCommand;
import com.fenvalor.gamification.bridge.GamificationCloseGameHandler;
import com.fenvalor.gamification.bridge.GamificationCloseGamePayloadFactory;
import com.fenvalor.gamification.bridge.GamificationJavascriptBridgeCompat;
import com.fenvalor.gamification.bridge.GamificationJsBridge;
import com.fenvalor.gamification.bridge.GamificationMediaPermissionCommand;
import com.fenvalor.gamification.bridge.GamificationMediaPermissionHandler;
import com.fenvalor.gamification.bridge.GamificationMediaPermissionPayloadFactory;
import com.fenvalor.gamification.bridge.GamificationMediaPermissionRequestStatus;
import com.fenvalor.gamification.bridge.GamificationMediaPermissionState;
import com.fenvalor.gamification.bridge.GamificationMediaPermissions;
import com.fenvalor.gamification.bridge.GamificationNavigateCommand;
import com.fenvalor.gamification.bridge.GamificationNavigateHandler;
import com.fenvalor.gamification.bridge.GamificationNavigatePayloadFactory;
import com.fenvalor.gamification.bridge.GamificationRecordingCommandHandler;
import com.fenvalor.gamification.bridge.GamificationRecordingInfoHandler;
import com.fenvalor.gamification.bridge.GamificationSdkDataPayloadFactory;
import com.fenvalor.gamification.bridge.GamificationSpeechCommandHandler;
import com.fenvalor.gamification.bridge.GamificationSpeechPayloadFactory;
import com.fenvalor.gamification.bridge.GamificationStatusPayloadFactory;
import com.fenvalor.gamification.bridge.GamificationWebAudioRecordingHandler;
import com.fenvalor.gamification.bridge.GamificationWebDownloadFileConfiguration;
import com.fenvalor.gamification.bridge.GamificationWebDownloadFileHandler;
import com.fenvalor.gamification.bridge.GamificationWebDownloadFilePayloadFactory;
import com.fenvalor.gamification.bridge.GamificationWebEventEmitter;
import com.fenvalor.gamification.bridge.GamificationWebShareFileContract;
import com.fenvalor.gamification.bridge.GamificationWebShareFileHandler;
import com.fenvalor.gamification.bridge.GamificationWebShareFileValidation;
import com.fenvalor.gamification.bridge.ScreenRecordingAction;
import com.fenvalor.gamification.bridge.ScreenRecordingCommand;
import com.fenvalor.gamification.bridge.ScreenRecordingStatus;
import com.fenvalor.gamification.bridge.SpeechRecognitionCommand;
import com.fenvalor.gamification.bridge.WebAudioRecordingCommand;
import com.fenvalor.gamification.bridge.WebShareFileChunkCommand;
import com.fenvalor.gamification.bridge.WebShareFileCommand;
import com.fenvalor.gamification.recording.GamificationRecordingCoordinator;
import com.fenvalor.gamification.recording.GamificationRecordingCoordinatorHost;
import com.fenvalor.gamification.recording.GamificationRecordingService;
import com.fenvalor.gamification.recording.GamificationScreenRecorder;
import com.fenvalor.gamification.recording.RecordingConsentRequest;
import com.fenvalor.gamification.recording.RecordingMetadata;
import com.fenvalor.gamification.recording.RecordingOutputFactory;
import com.fenvalor.gamification.recording.RecordingSessionStore;
import com.fenvalor.gamification.share.GamificationShareChooser;
import com.fenvalor.gamification.web.WebViewMediaPermissionGrantResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

/**
 * Besides loading the game, this activity owns the state that several bridge features share: the
 * pending WebView permission request, the pending native permission command, the speech recognizer
 * and its active command, the two file-session maps, and the page-audio file that waits for the
 * next recording stop.
 */
public class GamificationActivity extends AppCompatActivity {

    /**
     * The same bridge object is registered under this name and under the alias below. The name
     * also serves as the SharedPreferences file name where the "permission already requested"
     * flags are stored, so renaming it resets those flags.
     */
    private static final String BRIDGE_NAME = "FenvalorSDK";
    /**
     * Second name for the same bridge object, so a page that looks for either global reaches the
     * same handlers.
     */
    private static final String NATIVE_BRIDGE_ALIAS = "__FenvalorNativeSDK";
    /**
     * The start() overloads write one of the two game extras, and onCreate reads both; when both
     * are present, the id wins over the code.
     */
    private static final String EXTRA_GAME_ID = "com.fenvalor.extra.GAME_ID";
    private static final String EXTRA_GAME_CODE = "com.fenvalor.extra.GAME_CODE";
    private static final String EXTRA_SOURCE_URL = "com.fenvalor.extra.SOURCE_URL";
    /**
     * Compile-time switch that gates three things: handling of WebView capture requests in
     * onPermissionRequest, whether the camera reports UNAVAILABLE in currentMediaPermissions, and
     * the webViewCameraAllowed flag sent to the page. When false, a WebView request is left
     * without a grant or a deny.
     */
    private static final boolean ALLOW_WEBVIEW_VIDEO_CAPTURE = true;
    /**
     * Together with the delay below, this bounds the wait for the recording service: the first
     * check runs at once, then up to 10 more checks follow 50 ms apart, so the recorder gives up
     * after about 500 ms (11 checks in all).
     */
    private static final int RECORDING_SERVICE_READY_MAX_RETRIES = 10;
    private static final long RECORDING_SERVICE_READY_RETRY_DELAY_MS = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 = 86,400,000 ms. Any cached share or download file whose
     * last-modified time is older than this is deleted when the next session begins in the same
     * directory.
     */
    private static final long WEB_SHARE_FILE_RETENTION_MS = 24 * 60 * 60 * 1000L;
    /**
     * The full preference key is this prefix followed by the Android permission name, so the
     * camera and microphone each get their own flag.
     */
    private static final String MEDIA_PERMISSION_REQUESTED_PREFIX =
            "fenvalor_media_permission_requested_";

    /**
     * Passes an empty source URL, which GamificationSourceUrl.normalize handles the same way as a
     * missing one.
     */
    public static void start(Context context, @NonNull String gameId) {
        start(context, gameId, "");
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start the game from a non-Activity context such as an
     * Application, where Android requires a new task. The source URL is normalized here and again
     * in onCreate, so the stored extra and the field hold the same form.
     */
    public static void start(Context context, @NonNull String gameId, @Nullable String sourceUrl) {
        Intent intent = new Intent(context, GamificationActivity.class);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        intent.putExtra(EXTRA_SOURCE_URL, GamificationSourceUrl.normalize(sourceUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Same as the id-based start(), but keyed by game code with an empty source URL.
     */
    public static void startByCode(Context context, @NonNull String gameCode) {
        startByCode(context, gameCode, "");
    }

    /**
     * Puts only the code extra, so onCreate takes the loadGameByCode branch.
     */
    public static void startByCode(
            Context context,
            @NonNull String gameCode,
            @Nullable String sourceUrl
    ) {
        Intent intent = new Intent(context, GamificationActivity.class);
        intent.putExtra(EXTRA_GAME_CODE, gameCode);
        intent.putExtra(EXTRA_SOURCE_URL, GamificationSourceUrl.normalize(sourceUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Created from the layout in onCreate. The emitter, the injected scripts, and the recording
     * retry timer all go through this view.
     */
    private OSWebView webView;
    private ProgressBar progressBar;

    /**
     * Starts empty and is set once in onCreate; it is sent to the page inside the SDK data payload
     * built in postSDKDataToWebView.
     */
    private String sourceUrl = "";

    private ImageButton btnClose;
    private GamificationWebEventEmitter webEventEmitter;

    /**
     * Created only on API 29 and above, so it stays null on older devices. Every use repeats the
     * SDK check and a null check before calling it.
     */
    private GamificationScreenRecorder screenRecorder;
    private GamificationRecordingCoordinator recordingCoordinator;
    /**
     * Looper of handlerThread. It runs chunked share and download work, SDK data building, and the
     * recording/audio merge, one task at a time in posting order. It is null until onCreate
     * creates it, and postShareFileWork runs work inline in that case.
     */
    private Handler backgroundHandler; // Dedicated handler for background work
    private HandlerThread handlerThread;

    /**
     * The last page audio clip saved by saveWebAudioRecording, with its start offset. The save
     * writes these and the background merge reads and clears them inside synchronized(this)
     * blocks, because they run on different threads.
     */
    private File pendingWebAudioFile;
    private long pendingWebAudioStartOffsetMs;

    /**
     * One chunked transfer session, used for both share and download. Chunks must arrive with
     * chunkIndex equal to nextChunkIndex (starting at 0). Each accepted chunk adds its decoded
     * length to bytesWritten, and at finish bytesWritten is compared with expectedSizeBytes when
     * that value is positive. chooserTitle is not final because finishWebShareFile may replace it.
     */
    private static final class PendingWebShareFile {
        private final String requestId;
        private final File file;
        private final String filename;
        private final String mimeType;
        private final long expectedSizeBytes;
        private long bytesWritten;
        private int nextChunkIndex;
        private String chooserTitle;

        private PendingWebShareFile(
                String requestId,
                File file,
                String filename,
                String mimeType,
                long expectedSizeBytes,
                String chooserTitle
        ) {
            this.requestId = requestId;
            this.file = file;
            this.filename = filename;
            this.mimeType = mimeType;
            this.expectedSizeBytes = expectedSizeBytes;
            this.chooserTitle = chooserTitle;
        }
    }
    /**
     * Sessions keyed by request id. Begin, chunk, finish, and cancel change these maps on the
     * background thread, while onDestroy walks them on the UI thread; the concurrent maps let both
     * touch them without extra locking.
     */
    private final Map<String, PendingWebShareFile> pendingWebShareFiles = new ConcurrentHashMap<>();
    private final Map<String, PendingWebShareFile> pendingWebDownloadFiles = new ConcurrentHashMap<>();

    /**
     * Set on the UI thread when a stop starts a merge, and cleared on the background thread when
     * the merge ends. While it is true, emitRecordingInfo reports processing=true and
     * available=false, so the page does not fetch a file that is still being written.
     */
    private volatile boolean recordingMergeInProgress;

    /**
     * Speech state. activeSpeechCommand is non-null from a successful start until a result, error,
     * or stop. speechRecognizerStarting is true from startListening until the listener reports it
     * is ready or hears speech. Either one blocks a second start.
     */
    private SpeechRecognizer speechRecognizer;
    private SpeechRecognitionCommand activeSpeechCommand;
    private boolean speechRecognizerStarting;

    /**
     * Only one WebView capture request waits for a permission answer at a time; a newer request
     * denies the older one in handleWebPermissionRequest.
     */
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * The native permission command waiting for mediaPermissionLauncher's result, so that result
     * can be answered with the command's request id.
     */
    private GamificationMediaPermissionCommand pendingMediaPermissionCommand;
    /**
     * Set just before the app settings screen opens. onResume uses it to send one
     * permission-changed event when the user comes back.
     */
    private boolean openedMediaPermissionSettings;

    /**
     * Launchers are created as field initializers because AndroidX requires
     * registerForActivityResult before the activity reaches STARTED. Each routes its result to a
     * single handler method.
     */
    private final ActivityResultLauncher<String> recordAudioPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> handleRecordAudioPermissionResult(granted)
            );

    private final ActivityResultLauncher<Intent> screenCaptureLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> handleScreenCaptureResult(result)
            );

    /**
     * WebView capture requests and bridge permission commands use separate multi-permission
     * launchers, so each result reaches the flow that asked for it.
     */
    private final ActivityResultLauncher<String[]> webMediaPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> onWebMediaPermissionResult(permissions)
            );

    private final ActivityResultLauncher<String[]> mediaPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    permissions -> onNativeMediaPermissionResult(permissions)
            );

    /**
     * The order matters. The background thread exists before the bridge can post work. The emitter
     * is built after the WebView is found. The recorder exists before the coordinator's host needs
     * it. The bridge and clients are installed before any URL loads.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FenvalorSdk.enableWebViewRemoteDebugging();

        setContentView(R.layout.activity_gamification);

        // Started before setupWebView so that backgroundHandler is non-null by the time any bridge
        // callback posts file or SDK-data work.
        handlerThread = new HandlerThread("GamificationBackground");
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        webView = findViewById(R.id.webview_gamification);
        progressBar = findViewById(R.id.progress_bar);
        btnClose = findViewById(R.id.btn_close);
        // Wraps the WebView, so it must come after findViewById; all JSON events to the page go
        // through it.
        webEventEmitter = new GamificationWebEventEmitter(webView);

        // MediaProjection-based recording is wired only on API 29 and above. Its session store
        // writes recordings under the app's private files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            screenRecorder = new GamificationScreenRecorder(
                    this,
                    new RecordingSessionStore(new RecordingOutputFactory(getFilesDir())));
        }

        // The host built by createRecordingHost supplies permission checks, consent prompts,
        // service control, and status emission to the coordinator.
        recordingCoordinator = new GamificationRecordingCoordinator(createRecordingHost());

        setupWebView();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissGame(null);
            }
        });

        // The id takes priority. With neither extra, the user sees a toast and the activity
        // finishes. finish() does not return early, so the immersive and cutout setup below still
        // runs.
        String gameId = getIntent().getStringExtra(EXTRA_GAME_ID);
        String gameCode = getIntent().getStringExtra(EXTRA_GAME_CODE);
        sourceUrl = GamificationSourceUrl.normalize(
                getIntent().getStringExtra(EXTRA_SOURCE_URL)
        );

        FenvalorSdk.logger.debug("GAMIFICATION gameId: %s", gameId);
        if (GamificationSourceUrl.hasValue(sourceUrl)) {
            FenvalorSdk.logger.debug("GAMIFICATION sourceUrl: %s", sourceUrl);
        }

        if (gameId != null) {
            loadGameDetail(gameId);
        } else if (gameCode != null) {
            loadGameByCode(gameCode);
        } else {
            Toast.makeText(this, "Game info not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // hide status bar
        hideSystemUI();

        // handler cutout display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and above, content is drawn into the display cutout along the short edges,
            // to match the full-screen flags from hideSystemUI.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Teardown order: deny a waiting WebView request, stop speech (an empty id means the "stopped"
     * event uses the active command's id), destroy the recognizer, and stop the recorder and
     * service only when a recording is active. Then delete the cache files of any unfinished
     * sessions, and finally quit the background thread after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        denyPendingWebPermissionRequest();
        stopNativeSpeechRecognition("");
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        if (screenRecorder != null && recordingCoordinator != null
                && recordingCoordinator.isRecordingActive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                screenRecorder.stop();
            }
            stopRecordingService();
        }
        // Cleanup pending files
        for (PendingWebShareFile item : pendingWebShareFiles.values()) {
            if (item.file.exists()) {
                item.file.delete();
            }
        }
        pendingWebShareFiles.clear();
        for (PendingWebShareFile item : pendingWebDownloadFiles.values()) {
            if (item.file.exists()) {
                item.file.delete();
            }
        }
        pendingWebDownloadFiles.clear();

        super.onDestroy();
        // quitSafely lets messages that are already due finish before the looper ends; work posted
        // after that point is dropped.
        if (handlerThread != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            handlerThread.quitSafely();
        }
    }

    /**
     * Emits a permission-changed event only on the first resume after openMediaPermissionSettings.
     * The state is read fresh at that moment, so the page learns what the user changed in system
     * settings, and the flag is cleared so later resumes stay silent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!openedMediaPermissionSettings) {
            return;
        }
        openedMediaPermissionSettings = false;
        emitMediaPermissionPayload(
                GamificationMediaPermissionPayloadFactory.createChanged(currentMediaPermissions())
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Hides the navigation and status bars in sticky immersive mode: a swipe shows the bars for a
     * moment, and they hide again on their own. The LAYOUT_* flags keep the content laid out as if
     * the bars were always hidden, so the game does not resize when they appear.
     */
    private void hideSystemUI() {
        // Standard sticky mode
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * JavaScript and DOM storage are turned on for the game page. On API 17 and above, media
     * playback no longer needs a user gesture, so page audio and video can start on their own.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Each bridge callback is wrapped before reaching the activity. Recording, speech,
        // navigation, close, and page-audio work goes to the UI thread. Share and download chunks
        // go to the background queue, and permission queries return their JSON directly to the
        // bridge.
        GamificationJsBridge webAppInterface = new GamificationJsBridge(
                webEventEmitter,
                new GamificationRecordingCommandHandler() {
                    @Override
                    public void onStartRequested(ScreenRecordingCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordingCoordinator.onStartRequested(command);
                            }
                        });
                    }

                    @Override
                    public void onStopRequested(ScreenRecordingCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordingCoordinator.onStopRequested(command);
                            }
                        });
                    }

                    @Override
                    public void onShareRequested(ScreenRecordingCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recordingCoordinator.onShareRequested(command);
                            }
                        });
                    }
                },
                new GamificationRecordingInfoHandler() {
                    // Answers with current metadata and the merge flag, using the caller's request
                    // id.
                    @Override
                    public void onRecordingInfoRequested(ScreenRecordingCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emitRecordingInfo(command.getRequestId());
                            }
                        });
                    }
                },
                new GamificationWebAudioRecordingHandler() {
                    @Override
                    public void onSaveWebAudioRecordingRequested(WebAudioRecordingCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveWebAudioRecording(command);
                            }
                        });
                    }
                },
                new GamificationWebShareFileHandler() {
                    @Override
                    public void onShareFileBegin(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                beginWebShareFile(command);
                            }
                        });
                    }

                    @Override
                    public void onShareFileChunk(WebShareFileChunkCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                appendWebShareFileChunk(command);
                            }
                        });
                    }

                    @Override
                    public void onShareFileFinish(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                finishWebShareFile(command);
                            }
                        });
                    }

                    @Override
                    public void onShareFileCancel(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                cancelWebShareFile(command);
                            }
                        });
                    }
                },
                new GamificationWebDownloadFileHandler() {
                    @Override
                    public void onDownloadFileBegin(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                beginWebDownloadFile(command);
                            }
                        });
                    }

                    @Override
                    public void onDownloadFileChunk(WebShareFileChunkCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                appendWebDownloadFileChunk(command);
                            }
                        });
                    }

                    @Override
                    public void onDownloadFileFinish(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                finishWebDownloadFile(command);
                            }
                        });
                    }

                    @Override
                    public void onDownloadFileCancel(WebShareFileCommand command) {
                        postShareFileWork(new Runnable() {
                            @Override
                            public void run() {
                                cancelWebDownloadFile(command);
                            }
                        });
                    }
                },
                new GamificationMediaPermissionHandler() {
                    @Override
                    public org.json.JSONObject onCheckMediaPermissions(
                            GamificationMediaPermissionCommand command
                    ) {
                        return GamificationMediaPermissionPayloadFactory.createCheckResult(
                                command.getRequestId(),
                                currentMediaPermissions()
                        );
                    }

                    @Override
                    public org.json.JSONObject onRequestMediaPermissions(
                            GamificationMediaPermissionCommand command
                    ) {
                        return requestNativeMediaPermissions(command);
                    }
                },
                new GamificationSpeechCommandHandler() {
                    @Override
                    public void onStartSpeechRequested(SpeechRecognitionCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startNativeSpeechRecognition(command);
                            }
                        });
                    }

                    @Override
                    public void onStopSpeechRequested(SpeechRecognitionCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopNativeSpeechRecognition(command.getRequestId());
                            }
                        });
                    }
                },
                new GamificationNavigateHandler() {
                    @Override
                    public void onNavigateRequested(GamificationNavigateCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigate(command);
                            }
                        });
                    }
                },
                new GamificationCloseGameHandler() {
                    @Override
                    public void onCloseGameRequested(GamificationCloseGameCommand command) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeGame(command);
                            }
                        });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        injectGamificationBridgeCompatScript();
                        postSDKDataToWebView();
                    }
                }
        );
        // Both names point to one object, so handler state is shared whichever global name the
        // page script uses.
        webView.addJavascriptInterface(webAppInterface, BRIDGE_NAME);
        webView.addJavascriptInterface(webAppInterface, NATIVE_BRIDGE_ALIAS);
        // After each page load, the spinner is hidden and the compatibility script is injected
        // into the new document, because scripts do not survive a navigation.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                injectGamificationBridgeCompatScript();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // When capture is disabled, or on API levels below 21, the request gets neither
                // grant nor deny.
                if (!ALLOW_WEBVIEW_VIDEO_CAPTURE || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                // Moved to the UI thread because the handling may launch a permission prompt and
                // changes pendingWebPermissionRequest.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleWebPermissionRequest(request);
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                if (request == pendingWebPermissionRequest) {
                    pendingWebPermissionRequest = null;
                }
            }
        });
    }

    /**
     * Requests with no camera or microphone resource are denied at once. If the Android
     * permissions behind the requested resources are all held, it grants right away. Otherwise it
     * denies any different request still waiting, keeps this one, records the permissions as
     * asked, and launches the system prompt; the answer arrives in onWebMediaPermissionResult.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        String[] requestedResources = request.getResources();
        Log.d("FenvalorSDK", "WebView permission request resources=" + Arrays.toString(requestedResources));
        if (!WebViewMediaPermissionGrantResolver.containsMediaCaptureResource(requestedResources)) {
            FenvalorSdk.logger.debug("GAMIFICATION denying unsupported WebView permission request");
            request.deny();
            return;
        }
        String[] missingPermissions = getMissingAndroidPermissions(
                WebViewMediaPermissionGrantResolver.getRequestedAndroidPermissions(requestedResources)
        );
        if (missingPermissions.length > 0) {
            if (pendingWebPermissionRequest != null && pendingWebPermissionRequest != request) {
                pendingWebPermissionRequest.deny();
            }
            pendingWebPermissionRequest = request;
            // Marking before the prompt is what later lets currentMediaPermissionState report
            // DENIED instead of NOT_DETERMINED once the user has refused.
            markMediaPermissionsRequested(missingPermissions);
            webMediaPermissionLauncher.launch(missingPermissions);
            return;
        }
        grantResolvedWebPermissionRequest(request);
    }

    /**
     * The result map is ignored. The grant is worked out again from live permission checks, so a
     * user who allows the microphone but not the camera still gets the audio part granted.
     */
    private void onWebMediaPermissionResult(Map<String, Boolean> result) {
        PermissionRequest request = pendingWebPermissionRequest;
        pendingWebPermissionRequest = null;
        if (request == null) {
            return;
        }
        grantResolvedWebPermissionRequest(request);
    }

    /**
     * The resolver receives the requested resources and the current camera and microphone grants,
     * and returns the subset that may be granted. An empty subset denies the whole request;
     * otherwise only that subset is granted.
     */
    private void grantResolvedWebPermissionRequest(PermissionRequest request) {
        String[] grantableResources = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            grantableResources = WebViewMediaPermissionGrantResolver.getGrantableWebResources(
                    request.getResources(),
                    hasAndroidPermission(Manifest.permission.CAMERA),
                    hasAndroidPermission(Manifest.permission.RECORD_AUDIO)
            );
        }
        if (grantableResources.length == 0) {
            FenvalorSdk.logger.debug("GAMIFICATION denied WebView media request due to missing runtime permission");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d("FenvalorSDK", "WebView permission denied resources=" + Arrays.toString(request.getResources()));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request.deny();
            }
            return;
        }
        Log.d("FenvalorSDK", "WebView permission granted resources=" + Arrays.toString(grantableResources));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            request.grant(grantableResources);
        }
    }

    /**
     * Keeps the permissions not yet granted, in input order. An empty input gives an empty array,
     * which sends the caller straight to the grant path.
     */
    private String[] getMissingAndroidPermissions(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasAndroidPermission(permission)) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private boolean hasAndroidPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The camera is checked against FEATURE_CAMERA_ANY and the capture switch. The microphone is
     * checked against FEATURE_MICROPHONE and is always treated as enabled.
     */
    private GamificationMediaPermissions currentMediaPermissions() {
        return new GamificationMediaPermissions(
                currentMediaPermissionState(
                        Manifest.permission.CAMERA,
                        PackageManager.FEATURE_CAMERA_ANY,
                        ALLOW_WEBVIEW_VIDEO_CAPTURE
                ),
                currentMediaPermissionState(
                        Manifest.permission.RECORD_AUDIO,
                        PackageManager.FEATURE_MICROPHONE,
                        true
                )
        );
    }

    /**
     * The checks run in this order. A missing feature or disabled capability gives UNAVAILABLE; a
     * held permission gives GRANTED; a rationale hint gives DENIED. No stored "requested" flag
     * gives NOT_DETERMINED, and anything else gives DENIED. Example: a permission refused with
     * "don't ask again" has no rationale but has the flag set, so it ends as DENIED. A permission
     * never asked has neither, so it ends as NOT_DETERMINED.
     */
    private GamificationMediaPermissionState currentMediaPermissionState(
            String permission,
            String featureName,
            boolean capabilityEnabled
    ) {
        if (!capabilityEnabled || !getPackageManager().hasSystemFeature(featureName)) {
            return GamificationMediaPermissionState.UNAVAILABLE;
        }
        if (hasAndroidPermission(permission)) {
            return GamificationMediaPermissionState.GRANTED;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            return GamificationMediaPermissionState.DENIED;
        }
        if (!hasRequestedMediaPermission(permission)) {
            return GamificationMediaPermissionState.NOT_DETERMINED;
        }
        return GamificationMediaPermissionState.DENIED;
    }

    /**
     * Three outcomes. If everything is already granted, it returns GRANTED. If some permission can
     * still be prompted, it stores the command, marks the flags, launches the prompt on the UI
     * thread, and returns PROMPTED at once. If nothing can be prompted, the status resolver
     * decides, with prompted=false, and may pick OPENED_SETTINGS, in which case the app settings
     * screen opens.
     */
    private org.json.JSONObject requestNativeMediaPermissions(
            GamificationMediaPermissionCommand command
    ) {
        GamificationMediaPermissions currentPermissions = currentMediaPermissions();
        if (currentPermissions.allGranted()) {
            return GamificationMediaPermissionPayloadFactory.createResult(
                    command.getRequestId(),
                    GamificationMediaPermissionRequestStatus.GRANTED,
                    currentPermissions
            );
        }
        String[] permissionsToRequest = getRequestableMediaPermissions(currentPermissions);
        if (permissionsToRequest.length > 0) {
            // Stored before the launch so the result callback can answer this command's request
            // id.
            pendingMediaPermissionCommand = command;
            markMediaPermissionsRequested(permissionsToRequest);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mediaPermissionLauncher.launch(permissionsToRequest);
                }
            });
            return GamificationMediaPermissionPayloadFactory.createResult(
                    command.getRequestId(),
                    GamificationMediaPermissionRequestStatus.PROMPTED,
                    currentPermissions
            );
        }

        GamificationMediaPermissionRequestStatus status =
                GamificationMediaPermissionRequestStatus.resolve(
                        false,
                        currentPermissions,
                        command.shouldOpenSettingsIfBlocked()
                );
        if (status == GamificationMediaPermissionRequestStatus.OPENED_SETTINGS) {
            openMediaPermissionSettings();
        }
        return GamificationMediaPermissionPayloadFactory.createResult(
                command.getRequestId(),
                status,
                currentPermissions
        );
    }

    /**
     * Consumes the stored command so a stray result cannot be answered twice. It then re-reads the
     * live state, resolves with prompted=true, emits the final result, and opens settings only if
     * the resolver chose OPENED_SETTINGS.
     */
    private void onNativeMediaPermissionResult(Map<String, Boolean> result) {
        GamificationMediaPermissionCommand command = pendingMediaPermissionCommand;
        pendingMediaPermissionCommand = null;
        if (command == null) {
            return;
        }
        GamificationMediaPermissions mediaPermissions = currentMediaPermissions();
        GamificationMediaPermissionRequestStatus status =
                GamificationMediaPermissionRequestStatus.resolve(
                        true,
                        mediaPermissions,
                        command.shouldOpenSettingsIfBlocked()
                );
        emitMediaPermissionPayload(
                GamificationMediaPermissionPayloadFactory.createResult(
                        command.getRequestId(),
                        status,
                        mediaPermissions
                )
        );
        if (status == GamificationMediaPermissionRequestStatus.OPENED_SETTINGS) {
            openMediaPermissionSettings();
        }
    }

    /**
     * Camera is checked first, then microphone. Example: camera GRANTED and microphone
     * NOT_DETERMINED gives just RECORD_AUDIO; both DENIED without a rationale gives an empty
     * array, which leads to the settings path.
     */
    private String[] getRequestableMediaPermissions(GamificationMediaPermissions permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        addRequestableMediaPermission(
                permissionsToRequest,
                Manifest.permission.CAMERA,
                permissions.getCamera()
        );
        addRequestableMediaPermission(
                permissionsToRequest,
                Manifest.permission.RECORD_AUDIO,
                permissions.getMicrophone()
        );
        return permissionsToRequest.toArray(new String[0]);
    }

    /**
     * A permission is asked again only when it was never asked, or when it was denied but the
     * system still allows a prompt (rationale true). UNAVAILABLE, GRANTED, and blocked DENIED
     * states are skipped.
     */
    private void addRequestableMediaPermission(
            List<String> permissions,
            String permission,
            GamificationMediaPermissionState state
    ) {
        if (state == GamificationMediaPermissionState.NOT_DETERMINED
                || (state == GamificationMediaPermissionState.DENIED
                && ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
            permissions.add(permission);
        }
    }

    /**
     * Reads the flag that markMediaPermissionsRequested writes; it is false until this app has
     * prompted for that permission at least once.
     */
    private boolean hasRequestedMediaPermission(String permission) {
        return getSharedPreferences(BRIDGE_NAME, MODE_PRIVATE)
                .getBoolean(MEDIA_PERMISSION_REQUESTED_PREFIX + permission, false);
    }

    /**
     * apply() updates the in-memory preferences right away and writes to disk later, so the next
     * state check already sees the flag.
     */
    private void markMediaPermissionsRequested(String[] permissions) {
        SharedPreferences.Editor editor = getSharedPreferences(BRIDGE_NAME, MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(MEDIA_PERMISSION_REQUESTED_PREFIX + permission, true);
        }
        editor.apply();
    }

    /**
     * Emits on the UI thread, because callers include the bridge handlers and the permission
     * launcher results.
     */
    private void emitMediaPermissionPayload(org.json.JSONObject payload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webEventEmitter.emit(payload);
            }
        });
    }

    /**
     * The flag is set before the settings screen starts, so the onResume that follows the user's
     * return sends the permission-changed event.
     */
    private void openMediaPermissionSettings() {
        openedMediaPermissionSettings = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
    }

    /**
     * On teardown, answers a waiting WebView request with a deny so that it is settled.
     */
    private void denyPendingWebPermissionRequest() {
        if (pendingWebPermissionRequest != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pendingWebPermissionRequest.deny();
            }
            pendingWebPermissionRequest = null;
        }
    }

    /**
     * Runs the work inline when the background handler does not exist yet; otherwise the work is
     * queued behind earlier share and download steps.
     */
    private void postShareFileWork(Runnable runnable) {
        if (backgroundHandler != null) {
            backgroundHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * The adapter between the coordinator and this activity. It exposes permission checks and
     * prompts, starts and stops the service and recorder, and emits status events. Recorder calls
     * are guarded by API 29 checks because screenRecorder exists only there.
     */
    private GamificationRecordingCoordinatorHost createRecordingHost() {
        return new GamificationRecordingCoordinatorHost() {
            @Override
            public int getApiLevel() {
                return Build.VERSION.SDK_INT;
            }

            @Override
            public boolean hasRecordAudioPermission() {
                return ContextCompat.checkSelfPermission(
                        GamificationActivity.this,
                        Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED;
            }

            @Override
            public void requestRecordAudioPermission() {
                recordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            }

            // If the projection manager cannot be obtained (null, or API below 21), the page gets
            // a START/ERROR status with an empty request id, and no consent prompt is shown.
            @Override
            public void requestScreenCaptureConsent() {
                MediaProjectionManager projectionManager = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    projectionManager = (MediaProjectionManager)
                            getSystemService(MEDIA_PROJECTION_SERVICE);
                }
                if (projectionManager == null) {
                    emitStatus(
                            ScreenRecordingAction.START,
                            ScreenRecordingStatus.ERROR,
                            ""
                    );
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    screenCaptureLauncher.launch(projectionManager.createScreenCaptureIntent());
                }
            }

            // Returns true once the foreground service has been asked to start. The recorder
            // starts later, inside the polling in waitForRecordingServiceAndStart, which reports
            // the outcome through onRecordingStarted or onRecordingStartFailed.
            @Override
            public boolean startRecording(
                    ScreenRecordingCommand command,
                    RecordingConsentRequest consentRequest
            ) {
                if (!startRecordingService()) {
                    return false;
                }
                waitForRecordingServiceAndStart(command, consentRequest, 0);
                return true;
            }

            // The service is stopped whether or not the recorder finalized. When a page audio clip
            // is waiting, the merge flag is raised and a "processing" info event is sent before
            // the background merge is queued. The return value covers only the recorder stop, not
            // the merge.
            @Override
            public boolean stopRecording(ScreenRecordingCommand command) {
                boolean finalized = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    finalized = screenRecorder != null && screenRecorder.stop();
                }
                stopRecordingService();
                if (finalized) {
                    if (pendingWebAudioFile == null || !pendingWebAudioFile.exists()) {
                        recordingMergeInProgress = false;
                    } else {
                        // Mark merge in progress
                        recordingMergeInProgress = true;
                        emitRecordingInfo(command.getRequestId()); // Notify JS: "processing" = true

                        // Run merge asynchronously on background thread
                        mergeLatestRecordingWithWebAudioAsync();
                    }
                }
                return finalized;
            }

            // False below API 29 or when no recorder exists; otherwise the recorder decides
            // whether it still holds a last recording.
            @Override
            public boolean hasRecordingAvailable() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return screenRecorder != null && screenRecorder.hasLastRecording();
                }
                return false;
            }

            // Delegates to the recorder's share of its last recording, which after a successful
            // merge is the merged file.
            @Override
            public boolean shareRecording(ScreenRecordingCommand command) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return screenRecorder != null
                            && screenRecorder.shareLastRecording(GamificationActivity.this, command);
                }
                return false;
            }

            // A JSON build failure is logged and dropped, so a status that cannot be built never
            // reaches the coordinator as an exception.
            @Override
            public void emitStatus(
                    ScreenRecordingAction action,
                    ScreenRecordingStatus status,
                    String requestId
            ) {
                try {
                    webEventEmitter.emit(
                            GamificationStatusPayloadFactory.create(action, status, requestId)
                    );
                } catch (JSONException exception) {
                    FenvalorSdk.logger.debug(
                            "GAMIFICATION status emit error: %s",
                            exception.getMessage()
                    );
                }
            }
        };
    }

    /**
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and above and
     * plain startService below. Any exception, such as a start refused by the system, is logged
     * and turned into false.
     */
    private boolean startRecordingService() {
        try {
            Intent serviceIntent = new Intent(this, GamificationRecordingService.class)
                    .setAction("com.fenvalor.gamification.recording.START");
            ContextCompat.startForegroundService(this, serviceIntent);
            return true;
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION failed to start recording service: %s",
                    exception.getMessage()
            );
            return false;
        }
    }

    /**
     * Stopping is another start command carrying the STOP action; the service is expected to act
     * on that action. Failures are only logged.
     */
    private void stopRecordingService() {
        try {
            Intent serviceIntent = new Intent(this, GamificationRecordingService.class)
                    .setAction("com.fenvalor.gamification.recording.STOP");
            startService(serviceIntent);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION failed to stop recording service: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * Polls on the WebView's queue, so each check runs on the UI thread. Attempt 0 runs with no
     * delay and later attempts run 50 ms apart. Once the service reports an active foreground
     * projection, the recorder starts. If attempt 10 still finds it inactive, the service is
     * stopped and the coordinator is told the start failed.
     */
    private void waitForRecordingServiceAndStart(
            ScreenRecordingCommand command,
            RecordingConsentRequest consentRequest,
            int attempt
    ) {
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!GamificationRecordingService.isForegroundMediaProjectionActive()) {
                    if (attempt >= RECORDING_SERVICE_READY_MAX_RETRIES) {
                        FenvalorSdk.logger.debug(
                                "GAMIFICATION recording service not ready for MediaProjection"
                        );
                        stopRecordingService();
                        if (recordingCoordinator != null) {
                            recordingCoordinator.onRecordingStartFailed();
                        }
                        return;
                    }
                    waitForRecordingServiceAndStart(command, consentRequest, attempt + 1);
                    return;
                }

                // Below API 29, started stays false, so the service is stopped and the start is
                // reported as failed.
                boolean started = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    started = screenRecorder != null && screenRecorder.start(consentRequest);
                }
                if (!started) {
                    stopRecordingService();
                    if (recordingCoordinator != null) {
                        recordingCoordinator.onRecordingStartFailed();
                    }
                    return;
                }
                if (recordingCoordinator != null) {
                    recordingCoordinator.onRecordingStarted();
                }
            }
        }, attempt == 0 ? 0 : RECORDING_SERVICE_READY_RETRY_DELAY_MS);
    }

    /**
     * Reads the user id, portal id, props id, and access token on the background thread, bundles
     * them with the source URL and a fixed set of capability flags, and emits the result on the UI
     * thread. Any exception is logged and nothing is sent.
     */
    private void postSDKDataToWebView() {
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String uid = FenvalorSdk.getInstance().getUid();
                    String portalId = FenvalorSdk.getInstance().getPortalId();
                    String propsId = FenvalorSdk.getInstance().getPropsId();
                    String token = FenvalorSdk.getInstance().getGamificationAccessToken();
                    // Fixed capability flags the page can read: which media paths the WebView may
                    // use and which native features this host provides. Native speech recognition
                    // is advertised as false here, even though the speech handlers are wired.
                    org.json.JSONObject capabilityConfig = new org.json.JSONObject();
                    capabilityConfig.put("webViewCameraAllowed", ALLOW_WEBVIEW_VIDEO_CAPTURE);
                    capabilityConfig.put("webViewMicrophoneAllowed", true);
                    capabilityConfig.put("nativeMediaPermissionsAvailable", true);
                    capabilityConfig.put("nativeCameraOwned", false);
                    capabilityConfig.put("nativeScreenRecordingAvailable", true);
                    capabilityConfig.put("nativeSpeechRecognitionAvailable", false);
                    capabilityConfig.put("nativeWebShareFileAvailable", true);
                    capabilityConfig.put("nativeWebDownloadFileAvailable", true);
                    capabilityConfig.put("nativeNavigateAvailable", true);
                    capabilityConfig.put("nativeCloseGameAvailable", true);
                    capabilityConfig.put("recordingWarmupDelayMs", 250);

                    final org.json.JSONObject responseObj = GamificationSdkDataPayloadFactory.create(
                            uid,
                            token,
                            portalId,
                            propsId,
                            sourceUrl,
                            capabilityConfig
                    );

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FenvalorSdk.logger.debug("GAMIFICATION posting data to WebView");
                            webEventEmitter.emit(responseObj);
                        }
                    });

                } catch (Exception e) {
                    FenvalorSdk.logger.debug("GAMIFICATION PostMessage error: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Skipped if the WebView is not set yet; the script text comes from
     * GamificationJavascriptBridgeCompat.
     */
    private void injectGamificationBridgeCompatScript() {
        if (webView == null) {
            return;
        }
        runJavascriptInWebView(GamificationJavascriptBridgeCompat.script());
    }

    /**
     * Null, empty, or whitespace-only scripts are ignored. The work is posted to the WebView so it
     * runs on the UI thread, and the WebView is checked again when the post runs. API 19 and above
     * uses evaluateJavascript with no result callback; older versions load a javascript: URL.
     */
    private void runJavascriptInWebView(String js) {
        if (webView == null || js == null || js.trim().isEmpty()) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(js, null);
                } else {
                    webView.loadUrl("javascript:" + js);
                }
            }
        });
    }

    /**
     * An invalid link gets invalid_deeplink with reason invalid_url. A valid one first gets
     * "opening". With closeGame set, the game is dismissed first and the link opens after
     * finish(), with no later status because the page is going away. Otherwise the link opens at
     * once and the page gets "opened" or "open_failed".
     */
    private void navigate(GamificationNavigateCommand command) {
        String deeplink = command.getDeeplink();
        if (!isValidDeeplink(deeplink)) {
            emitNavigateStatus(
                    "invalid_deeplink",
                    command.getRequestId(),
                    deeplink,
                    "invalid_url"
            );
            return;
        }

        emitNavigateStatus("opening", command.getRequestId(), deeplink, null);
        FenvalorSdk.logger.debug(
                "GAMIFICATION navigate requested: %s, closeGame=%s",
                deeplink,
                command.shouldCloseGame()
        );

        Runnable openDeeplinkRunnable = new Runnable() {
            @Override
            public void run() {
                boolean opened = openDeeplink(deeplink);
                if (!command.shouldCloseGame()) {
                    emitNavigateStatus(
                            opened ? "opened" : "open_failed",
                            command.getRequestId(),
                            deeplink,
                            opened ? null : "open_url_failed"
                    );
                }
            }
        };

        if (command.shouldCloseGame()) {
            dismissGame(openDeeplinkRunnable);
        } else {
            openDeeplinkRunnable.run();
        }
    }

    /**
     * Sends "closing" before dismissGame and "closed" from its completion, which runs after
     * finish() has been called and any active recording stop has been requested.
     */
    private void closeGame(GamificationCloseGameCommand command) {
        emitCloseGameStatus("closing", command.getRequestId());
        FenvalorSdk.logger.debug(
                "GAMIFICATION close game requested: %s",
                command.getRequestId()
        );
        dismissGame(new Runnable() {
            @Override
            public void run() {
                emitCloseGameStatus("closed", command.getRequestId());
            }
        });
    }

    /**
     * CATEGORY_BROWSABLE limits targets to activities that accept links opened from a browser.
     * When nothing resolves, it returns false without throwing, and any exception during parse or
     * start also gives false.
     */
    private boolean openDeeplink(String deeplink) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (intent.resolveActivity(getPackageManager()) == null) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION navigate failed: no activity for %s",
                        deeplink
                );
                return false;
            }
            startActivity(intent);
            return true;
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION navigate error: %s",
                    exception.getMessage()
            );
            return false;
        }
    }

    private boolean isValidDeeplink(String deeplink) {
        if (isBlank(deeplink)) {
            return false;
        }
        Uri uri = Uri.parse(deeplink.trim());
        return uri != null && !isBlank(uri.getScheme());
    }

    /**
     * Stops an active recording before finishing, so the stop and service shutdown are requested
     * while the activity is still alive. The completion then runs synchronously right after
     * finish().
     */
    private void dismissGame(@Nullable Runnable completion) {
        stopActiveRecordingIfNeeded();
        finish();
        if (completion != null) {
            completion.run();
        }
    }

    /**
     * Builds a stop command for the coordinator with the fixed request id "req-stop", so the
     * status events from this internal stop still carry an id.
     */
    private void stopActiveRecordingIfNeeded() {
        if (recordingCoordinator != null && recordingCoordinator.isRecordingActive()) {
            recordingCoordinator.onStopRequested(
                    new ScreenRecordingCommand(
                            ScreenRecordingAction.STOP,
                            "req-stop",
                            null
                    )
            );
        }
    }

    private void loadWebViewUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Listener for the reused recognizer. Ready and beginning-of-speech end the "starting" phase.
     * Errors and final results end the session. Partial results are forwarded only while a command
     * is active.
     */
    private final class NativeSpeechRecognitionListener implements RecognitionListener {
        @Override
        public void onReadyForSpeech(Bundle params) {
            speechRecognizerStarting = false;
        }

        @Override
        public void onBeginningOfSpeech() {
            speechRecognizerStarting = false;
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        /**
         * Clears both speech flags before emitting, so the page can start again as soon as it
         * receives the event. ERROR_INSUFFICIENT_PERMISSIONS maps to permission_denied, and every
         * other code maps to error. If no command is active, the event carries an empty id.
         */
        @Override
        public void onError(int error) {
            String requestId = activeSpeechCommand != null
                    ? activeSpeechCommand.getRequestId()
                    : "";
            activeSpeechCommand = null;
            speechRecognizerStarting = false;
            emitSpeechState(
                    error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                            ? "permission_denied"
                            : "error",
                    requestId
            );
        }

        /**
         * Takes the top hypothesis and its confidence, with "" and -1 when missing. The final
         * result is emitted before the stop, because emitSpeechResult drops results once
         * activeSpeechCommand is cleared. The empty id makes the "stopped" event reuse the active
         * command's id.
         */
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION
            );
            float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
            String transcript = texts != null && !texts.isEmpty() ? texts.get(0) : "";
            float confidence = scores != null && scores.length > 0 ? scores[0] : -1f;
            emitSpeechResult(transcript, true, confidence);
            stopNativeSpeechRecognition("");
        }

        /**
         * Partial results are sent as non-final with confidence -1, since only the final bundle is
         * read for scores.
         */
        @Override
        public void onPartialResults(Bundle partialResults) {
            ArrayList<String> texts = partialResults.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION
            );
            String transcript = texts != null && !texts.isEmpty() ? texts.get(0) : "";
            emitSpeechResult(transcript, false, -1f);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    /**
     * Checks run in order: recognition service available, RECORD_AUDIO held, no session active or
     * starting. Each failure emits its own state and leaves nothing changed. The recognizer and
     * listener are created on first use and reused afterwards, and the state is set before
     * startListening so that early callbacks find the command.
     */
    private void startNativeSpeechRecognition(SpeechRecognitionCommand command) {
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            emitSpeechState("unsupported_api", command.getRequestId());
            return;
        }
        if (!hasAndroidPermission(Manifest.permission.RECORD_AUDIO)) {
            emitSpeechState("permission_denied", command.getRequestId());
            return;
        }
        if (activeSpeechCommand != null || speechRecognizerStarting) {
            emitSpeechState("recording_already_active", command.getRequestId());
            return;
        }

        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new NativeSpeechRecognitionListener());
        }
        activeSpeechCommand = command;
        speechRecognizerStarting = true;

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
        );
        intent.putExtra(
                RecognizerIntent.EXTRA_PARTIAL_RESULTS,
                command.isPartialResults()
        );
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // A blank locale falls back to the device default language tag on API 21 and above. Below
        // that, the blank or null value is passed through unchanged.
        String locale = command.getLocale();
        if ((locale == null || locale.trim().isEmpty())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            locale = Locale.getDefault().toLanguageTag();
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);

        // "started" is sent before startListening. If startListening throws, the state is cleared
        // and an "error" event with the same id follows.
        emitSpeechState("started", command.getRequestId());
        try {
            speechRecognizer.startListening(intent);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION speech start error: %s",
                    exception.getMessage()
            );
            activeSpeechCommand = null;
            speechRecognizerStarting = false;
            emitSpeechState("error", command.getRequestId());
        }
    }

    /**
     * stopListening is followed by cancel, so pending audio is discarded rather than turned into a
     * late result. "stopped" is emitted only if a command was active; an empty or null id is
     * replaced by that command's id.
     */
    private void stopNativeSpeechRecognition(String requestId) {
        speechRecognizerStarting = false;
        if (speechRecognizer != null) {
            try {
                speechRecognizer.stopListening();
                speechRecognizer.cancel();
            } catch (Exception exception) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION speech stop error: %s",
                        exception.getMessage()
                );
            }
        }
        if (activeSpeechCommand != null) {
            String effectiveRequestId = requestId == null || requestId.isEmpty()
                    ? activeSpeechCommand.getRequestId()
                    : requestId;
            activeSpeechCommand = null;
            emitSpeechState("stopped", effectiveRequestId);
        }
    }

    private void emitSpeechState(String status, String requestId) {
        try {
            webEventEmitter.emit(
                    GamificationSpeechPayloadFactory.createState(status, requestId)
            );
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION speech state emit error: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * Results are tagged with the active command's id and dropped when no command is active, for
     * example after an error has already ended the session.
     */
    private void emitSpeechResult(String transcript, boolean isFinal, float confidence) {
        if (activeSpeechCommand == null) {
            return;
        }
        try {
            webEventEmitter.emit(
                    GamificationSpeechPayloadFactory.createResult(
                            activeSpeechCommand.getRequestId(),
                            transcript,
                            isFinal,
                            confidence
                    )
            );
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION speech result emit error: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * "available" needs both recorder metadata and no merge running; "processing" mirrors the
     * merge flag. File details are added only when the recording is available and has an output
     * file. The size is read from disk when the event is built, and the type is always reported as
     * video/mp4.
     */
    private void emitRecordingInfo(String requestId) {
        RecordingMetadata metadata = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            metadata = screenRecorder != null ? screenRecorder.getLastRecordingMetadata() : null;
        }
        boolean available = metadata != null && !recordingMergeInProgress;
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("type", "FENVALOR_RECORDING_INFO");
            payload.put("requestId", requestId == null ? "" : requestId);
            payload.put("available", available);
            payload.put("processing", recordingMergeInProgress);
            if (available && metadata.getOutputFile() != null) {
                payload.put("recordingId", metadata.getRecordingId());
                payload.put("filename", metadata.getOutputFile().getName());
                payload.put("mimeType", "video/mp4");
                payload.put("sizeBytes", metadata.getOutputFile().length());
            }
            webEventEmitter.emit(payload);
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION recording info emit error: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * Saves one base64 clip of page audio for merging into the next recording. Text up to the
     * first comma is dropped, so "data:audio/webm;base64,QUJD" decodes only "QUJD". The file goes
     * under files/fenvalor/web-audio, named requestId + ".webm" when no name is given, and it
     * replaces any file with the same name.
     */
    private void saveWebAudioRecording(WebAudioRecordingCommand command) {
        try {
            String data = command.getBase64Data();
            if (data == null || data.isEmpty()) {
                emitWebAudioRecordingStatus("invalid_payload", command.getRequestId(), null, 0);
                return;
            }
            int commaIndex = data.indexOf(',');
            if (commaIndex >= 0) {
                data = data.substring(commaIndex + 1);
            }
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            File directory = new File(getFilesDir(), "fenvalor/web-audio");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String filename = command.getFilename() == null || command.getFilename().isEmpty()
                    ? command.getRequestId() + ".webm"
                    : command.getFilename();
            File outputFile = new File(directory, filename);
            // Comparing canonical paths rejects names that resolve outside the audio directory;
            // for example "../x.webm" canonicalizes to the parent folder and is answered with
            // invalid_payload before anything is written.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            if (!outputFile.getCanonicalPath().startsWith(directoryPath)) {
                emitWebAudioRecordingStatus("invalid_payload", command.getRequestId(), null, 0);
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                outputStream.write(bytes);
                outputStream.flush();
            }
            // The file and offset are published under the same lock the merge uses, so the merge
            // reads a matching pair. A newer save replaces the clip waiting for the next stop.
            synchronized (this) {
                pendingWebAudioFile = outputFile;
                pendingWebAudioStartOffsetMs = command.getStartOffsetMs();
            }
            emitWebAudioRecordingStatus(
                    "saved",
                    command.getRequestId(),
                    outputFile,
                    command.getStartOffsetMs()
            );
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION web audio save error: %s",
                    exception.getMessage()
            );
            emitWebAudioRecordingStatus("error", command.getRequestId(), null, command.getStartOffsetMs());
        }
    }

    /**
     * File details and the offset are added only when the file exists, so failure statuses carry
     * only the status and request id.
     */
    private void emitWebAudioRecordingStatus(
            String status,
            String requestId,
            File outputFile,
            long startOffsetMs
    ) {
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("type", "FENVALOR_WEB_AUDIO_RECORDING_STATUS");
            payload.put("status", status);
            payload.put("requestId", requestId == null ? "" : requestId);
            if (outputFile != null && outputFile.exists()) {
                payload.put("filename", outputFile.getName());
                payload.put("mimeType", "audio/webm");
                payload.put("sizeBytes", outputFile.length());
                payload.put("startOffsetMs", startOffsetMs);
            }
            webEventEmitter.emit(payload);
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION web audio status emit error: %s",
                    exception.getMessage()
            );
        }
    }

    private void emitNavigateStatus(
            String status,
            String requestId,
            String deeplink,
            @Nullable String reason
    ) {
        try {
            webEventEmitter.emit(
                    GamificationNavigatePayloadFactory.createStatus(
                            status,
                            requestId,
                            deeplink,
                            reason
                    )
            );
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION navigate status emit error: %s",
                    exception.getMessage()
            );
        }
    }

    private void emitCloseGameStatus(String status, String requestId) {
        try {
            webEventEmitter.emit(
                    GamificationCloseGamePayloadFactory.createStatus(status, requestId)
            );
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION close game status emit error: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * Opens a share session. It validates the id, ensures cache/fenvalor/web-share exists, and
     * purges files older than the retention period. It then normalizes the type and filename
     * through the share contract, deletes any file with that name, creates an empty file, drops a
     * previous session with the same id (deleting its file), and registers the new session with
     * nextChunkIndex 0.
     */
    private void beginWebShareFile(WebShareFileCommand command) {
        if (command == null || isBlank(command.getRequestId())) {
            emitShareFileStatus("invalid_payload", "", null);
            return;
        }
        try {
            File directory = new File(getCacheDir(), "fenvalor/web-share");
            if (!directory.exists() && !directory.mkdirs()) {
                emitShareFileStatus("error", command.getRequestId(), null);
                return;
            }
            cleanupStaleWebShareFiles(directory);
            String mimeType = normalizeShareMimeType(command.getMimeType());
            String filename = sanitizeShareFilename(
                    command.getFilename(),
                    command.getRequestId(),
                    mimeType
            );
            File outputFile = new File(directory, filename);
            if (outputFile.exists() && !outputFile.delete()) {
                emitShareFileStatus("error", command.getRequestId(), null);
                return;
            }
            // Opening in overwrite mode and closing right away leaves an empty file on disk, so
            // later chunks can append to it.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                outputStream.flush();
            }
            PendingWebShareFile previous = pendingWebShareFiles.remove(command.getRequestId());
            if (previous != null && previous.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                previous.file.delete();
            }
            PendingWebShareFile pendingFile = new PendingWebShareFile(
                    command.getRequestId(),
                    outputFile,
                    filename,
                    mimeType,
                    command.getSizeBytes(),
                    command.getChooserTitle()
            );
            pendingWebShareFiles.put(command.getRequestId(), pendingFile);
            emitShareFileStatus("initialized", command.getRequestId(), pendingFile);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION share file begin error: %s",
                    exception.getMessage()
            );
            emitShareFileStatus("error", command.getRequestId(), null);
        }
    }

    /**
     * Appends one chunk. A missing id or missing data gives invalid_payload. An unknown id gives
     * missing_session, which is also the answer after finish or cancel has removed the session. On
     * success, bytesWritten and nextChunkIndex advance and "chunk_saved" reports the running
     * total.
     */
    private void appendWebShareFileChunk(WebShareFileChunkCommand command) {
        if (command == null
                || isBlank(command.getRequestId())
                || isBlank(command.getBase64Data())) {
            emitShareFileStatus(
                    "invalid_payload",
                    command == null ? "" : command.getRequestId(),
                    null
            );
            return;
        }
        PendingWebShareFile pendingFile = pendingWebShareFiles.get(command.getRequestId());
        if (pendingFile == null) {
            emitShareFileStatus("missing_session", command.getRequestId(), null);
            return;
        }
        // Strict ordering: after chunks 0 and 1 are accepted, sending chunk 3 gives
        // chunk_out_of_order, writes nothing, and leaves the expected index at 2, so the sender
        // can resend from there.
        if (command.getChunkIndex() != pendingFile.nextChunkIndex) {
            emitShareFileStatus("chunk_out_of_order", command.getRequestId(), pendingFile);
            return;
        }
        try {
            String data = command.getBase64Data();
            // The same data-URL prefix stripping as the page-audio save, so each chunk may be sent
            // either as raw base64 or with a "data:...;base64," prefix.
            int commaIndex = data.indexOf(',');
            if (commaIndex >= 0) {
                data = data.substring(commaIndex + 1);
            }
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            try (FileOutputStream outputStream = new FileOutputStream(pendingFile.file, true)) {
                outputStream.write(bytes);
                outputStream.flush();
            }
            pendingFile.bytesWritten += bytes.length;
            pendingFile.nextChunkIndex += 1;
            emitShareFileStatus("chunk_saved", command.getRequestId(), pendingFile);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION share file chunk error: %s",
                    exception.getMessage()
            );
            emitShareFileStatus("error", command.getRequestId(), pendingFile);
        }
    }

    /**
     * The session is removed before any check, so later chunks or a second finish for the same id
     * get missing_session. The share sheet opens on the UI thread, followed by share_opened or
     * share_failed. After a successful share the file stays in the cache until a later begin
     * purges it by age.
     */
    private void finishWebShareFile(WebShareFileCommand command) {
        if (command == null || isBlank(command.getRequestId())) {
            emitShareFileStatus("invalid_payload", "", null);
            return;
        }
        PendingWebShareFile pendingFile = pendingWebShareFiles.remove(command.getRequestId());
        if (pendingFile == null || !pendingFile.file.exists()) {
            emitShareFileStatus("missing_session", command.getRequestId(), null);
            return;
        }
        // The size check applies only when the page declared a positive size. Example: expected
        // 1000 bytes and 998 written gives size_mismatch and deletes the file; an expected size of
        // 0 skips the check.
        if (pendingFile.expectedSizeBytes > 0
                && pendingFile.bytesWritten != pendingFile.expectedSizeBytes) {
            emitShareFileStatus("size_mismatch", command.getRequestId(), pendingFile);
            if (pendingFile.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pendingFile.file.delete();
            }
            return;
        }
        // A non-blank title sent with finish overrides the one given at begin; a blank one keeps
        // the begin title.
        if (!isBlank(command.getChooserTitle())) {
            pendingFile.chooserTitle = command.getChooserTitle();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean shared = shareWebFile(pendingFile);
                emitShareFileStatus(
                        shared ? "share_opened" : "share_failed",
                        pendingFile.requestId,
                        pendingFile
                );
            }
        });
    }

    /**
     * Removes and deletes the session if it exists. "cancelled" is sent even for an unknown id, so
     * the page always gets an answer; a null command is treated as an empty id.
     */
    private void cancelWebShareFile(WebShareFileCommand command) {
        String requestId = command == null ? "" : command.getRequestId();
        PendingWebShareFile pendingFile = pendingWebShareFiles.remove(requestId);
        if (pendingFile != null && pendingFile.file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pendingFile.file.delete();
        }
        emitShareFileStatus("cancelled", requestId, pendingFile);
    }

    /**
     * Like beginWebShareFile, but uses its own cache directory, takes the normalized type and
     * sanitized filename from the command itself, stores an empty chooser title, and adds a reason
     * text to error statuses.
     */
    private void beginWebDownloadFile(WebShareFileCommand command) {
        if (command == null || isBlank(command.getRequestId())) {
            emitDownloadFileStatus("invalid_payload", "", null, null);
            return;
        }
        try {
            String mimeType = command.getNormalizedMimeType();
            File directory = new File(getCacheDir(), "fenvalor/web-download");
            if (!directory.exists() && !directory.mkdirs()) {
                emitDownloadFileStatus(
                        "error",
                        command.getRequestId(),
                        null,
                        "Cannot create cache directory"
                );
                return;
            }
            cleanupStaleWebShareFiles(directory);
            String filename = command.getSanitizedFilename();
            File outputFile = new File(directory, filename);
            if (outputFile.exists() && !outputFile.delete()) {
                emitDownloadFileStatus(
                        "error",
                        command.getRequestId(),
                        null,
                        "Cannot replace cache file"
                );
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                outputStream.flush();
            }
            PendingWebShareFile previous = pendingWebDownloadFiles.remove(command.getRequestId());
            if (previous != null && previous.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                previous.file.delete();
            }
            PendingWebShareFile pendingFile = new PendingWebShareFile(
                    command.getRequestId(),
                    outputFile,
                    filename,
                    mimeType,
                    command.getSizeBytes(),
                    ""
            );
            pendingWebDownloadFiles.put(command.getRequestId(), pendingFile);
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download begin: requestId=%s file=%s mime=%s expectedBytes=%s cacheDir=%s",
                    command.getRequestId(),
                    filename,
                    mimeType,
                    command.getSizeBytes(),
                    outputFile.getAbsolutePath()
            );
            emitDownloadFileStatus("initialized", command.getRequestId(), pendingFile, null);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download file begin error: %s",
                    exception.getMessage()
            );
            emitDownloadFileStatus(
                    "error",
                    command.getRequestId(),
                    null,
                    exception.getMessage()
            );
        }
    }

    /**
     * Same ordered append as the share path. Here, a base64 decode failure
     * (IllegalArgumentException) is answered with invalid_payload, while other failures, such as
     * I/O errors, give "error" with the exception message as the reason.
     */
    private void appendWebDownloadFileChunk(WebShareFileChunkCommand command) {
        if (command == null
                || isBlank(command.getRequestId())
                || isBlank(command.getBase64Data())) {
            emitDownloadFileStatus(
                    "invalid_payload",
                    command == null ? "" : command.getRequestId(),
                    null,
                    null
            );
            return;
        }
        PendingWebShareFile pendingFile = pendingWebDownloadFiles.get(command.getRequestId());
        if (pendingFile == null) {
            emitDownloadFileStatus("missing_session", command.getRequestId(), null, null);
            return;
        }
        if (command.getChunkIndex() != pendingFile.nextChunkIndex) {
            emitDownloadFileStatus("chunk_out_of_order", command.getRequestId(), pendingFile, null);
            return;
        }
        try {
            String data = command.getBase64Data();
            int commaIndex = data.indexOf(',');
            if (commaIndex >= 0) {
                data = data.substring(commaIndex + 1);
            }
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            try (FileOutputStream outputStream = new FileOutputStream(pendingFile.file, true)) {
                outputStream.write(bytes);
                outputStream.flush();
            }
            pendingFile.bytesWritten += bytes.length;
            pendingFile.nextChunkIndex += 1;
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download chunk saved: requestId=%s chunkIndex=%s chunkBytes=%s totalBytes=%s expectedBytes=%s file=%s",
                    command.getRequestId(),
                    command.getChunkIndex(),
                    bytes.length,
                    pendingFile.bytesWritten,
                    pendingFile.expectedSizeBytes,
                    pendingFile.file.getAbsolutePath()
            );
            emitDownloadFileStatus("chunk_saved", command.getRequestId(), pendingFile, null);
        } catch (IllegalArgumentException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download file chunk invalid base64: %s",
                    exception.getMessage()
            );
            emitDownloadFileStatus("invalid_payload", command.getRequestId(), pendingFile, null);
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download file chunk error: %s",
                    exception.getMessage()
            );
            emitDownloadFileStatus(
                    "error",
                    command.getRequestId(),
                    pendingFile,
                    exception.getMessage()
            );
        }
    }

    /**
     * Once the session is removed, the checks run in order: size, file content, then legacy
     * storage permission. Each failure deletes the cache file and sends its own status. If all
     * pass, the file is copied into MediaStore, the cache copy is deleted either way, and the page
     * gets "saved" or "save_failed".
     */
    private void finishWebDownloadFile(WebShareFileCommand command) {
        if (command == null || isBlank(command.getRequestId())) {
            emitDownloadFileStatus("invalid_payload", "", null, null);
            return;
        }
        PendingWebShareFile pendingFile = pendingWebDownloadFiles.remove(command.getRequestId());
        if (pendingFile == null || !pendingFile.file.exists()) {
            emitDownloadFileStatus("missing_session", command.getRequestId(), null, null);
            return;
        }
        if (pendingFile.expectedSizeBytes > 0
                && pendingFile.bytesWritten != pendingFile.expectedSizeBytes) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download size mismatch: requestId=%s actualBytes=%s expectedBytes=%s file=%s",
                    command.getRequestId(),
                    pendingFile.bytesWritten,
                    pendingFile.expectedSizeBytes,
                    pendingFile.file.getAbsolutePath()
            );
            emitDownloadFileStatus("size_mismatch", command.getRequestId(), pendingFile, null);
            if (pendingFile.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pendingFile.file.delete();
            }
            return;
        }
        // A non-blank reason from content validation, such as a header that does not match the
        // declared type, gives invalid_file with that reason.
        String invalidReason = webDownloadFileValidationFailureReason(pendingFile);
        if (!isBlank(invalidReason)) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download validation failed: requestId=%s reason=%s mime=%s actualBytes=%s expectedBytes=%s file=%s",
                    command.getRequestId(),
                    invalidReason,
                    pendingFile.mimeType,
                    pendingFile.bytesWritten,
                    pendingFile.expectedSizeBytes,
                    pendingFile.file.getAbsolutePath()
            );
            emitDownloadFileStatus("invalid_file", command.getRequestId(), pendingFile, invalidReason);
            if (pendingFile.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pendingFile.file.delete();
            }
            return;
        }
        // Below API 29 without WRITE_EXTERNAL_STORAGE, the download is refused with
        // permission_denied; this path does not prompt for the permission.
        if (requiresLegacyExternalStorageWritePermission()) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download permission denied: requestId=%s sdkInt=%s file=%s",
                    command.getRequestId(),
                    Build.VERSION.SDK_INT,
                    pendingFile.file.getAbsolutePath()
            );
            emitDownloadFileStatus("permission_denied", command.getRequestId(), pendingFile, null);
            if (pendingFile.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pendingFile.file.delete();
            }
            return;
        }
        FenvalorSdk.logger.debug(
                "GAMIFICATION download finishing: requestId=%s mime=%s bytes=%s file=%s",
                command.getRequestId(),
                pendingFile.mimeType,
                pendingFile.bytesWritten,
                pendingFile.file.getAbsolutePath()
        );
        boolean saved = saveWebDownloadFileToMediaStore(pendingFile);
        if (pendingFile.file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pendingFile.file.delete();
        }
        FenvalorSdk.logger.debug(
                "GAMIFICATION download final status: requestId=%s saved=%s file=%s",
                command.getRequestId(),
                saved,
                pendingFile.filename
        );
        emitDownloadFileStatus(
                saved ? "saved" : "save_failed",
                command.getRequestId(),
                pendingFile,
                null
        );
    }

    private void cancelWebDownloadFile(WebShareFileCommand command) {
        String requestId = command == null ? "" : command.getRequestId();
        PendingWebShareFile pendingFile = pendingWebDownloadFiles.remove(requestId);
        if (pendingFile != null && pendingFile.file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            pendingFile.file.delete();
        }
        emitDownloadFileStatus("cancelled", requestId, pendingFile, null);
    }

    /**
     * Builds a FileProvider content URI and an ACTION_SEND intent with a read grant. Setting
     * ClipData as well lets the grant carry through the chooser to the chosen app. A blank title
     * falls back to the recording-share string resource. Any failure deletes the cache file and
     * returns false.
     */
    private boolean shareWebFile(PendingWebShareFile pendingFile) {
        try {
            Uri uri = FileProvider.getUriForFile(
                    this,
                    FenvalorFileProviderAuthority.forPackage(getPackageName()),
                    pendingFile.file
            );
            Intent shareIntent = new Intent(Intent.ACTION_SEND)
                    .setType(pendingFile.mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setClipData(ClipData.newRawUri(pendingFile.filename, uri));
            String title = pendingFile.chooserTitle;
            if (isBlank(title)) {
                title = getString(R.string.fenvalor_share_recording_title);
            }
            startActivity(GamificationShareChooser.create(this, shareIntent, title));
            return true;
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION share web file failed: %s",
                    exception.getMessage()
            );
            if (pendingFile.file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                pendingFile.file.delete();
            }
            return false;
        }
    }

    /**
     * On API 29 and above, the row is inserted with a relative path and IS_PENDING=1, so it stays
     * hidden until the bytes are copied and IS_PENDING is set back to 0. A null insert returns
     * false. A null output stream or any exception deletes the inserted row, so no empty entry
     * remains in the gallery.
     */
    private boolean saveWebDownloadFileToMediaStore(PendingWebShareFile pendingFile) {
        Uri mediaUri = null;
        try {
            ContentResolver resolver = getContentResolver();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, pendingFile.filename);
            values.put(MediaStore.MediaColumns.MIME_TYPE, pendingFile.mimeType);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        getDownloadRelativePath(pendingFile.mimeType)
                );
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download MediaStore insert: file=%s mime=%s bytes=%s collection=%s relativePath=%s",
                    pendingFile.filename,
                    pendingFile.mimeType,
                    pendingFile.bytesWritten,
                    getDownloadCollectionUri(pendingFile.mimeType),
                    getDownloadRelativePath(pendingFile.mimeType)
            );
            mediaUri = resolver.insert(getDownloadCollectionUri(pendingFile.mimeType), values);
            if (mediaUri == null) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION download MediaStore insert returned null: file=%s mime=%s",
                        pendingFile.filename,
                        pendingFile.mimeType
                );
                return false;
            }
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download MediaStore inserted: uri=%s file=%s",
                    mediaUri,
                    pendingFile.filename
            );
            try (InputStream inputStream = new FileInputStream(pendingFile.file);
                 OutputStream outputStream = resolver.openOutputStream(mediaUri)) {
                if (outputStream == null) {
                    FenvalorSdk.logger.debug(
                            "GAMIFICATION download MediaStore output stream null: uri=%s file=%s",
                            mediaUri,
                            pendingFile.filename
                    );
                    resolver.delete(mediaUri, null, null);
                    return false;
                }
                copyStream(inputStream, outputStream);
            }
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download MediaStore copy complete: uri=%s file=%s bytes=%s",
                    mediaUri,
                    pendingFile.filename,
                    pendingFile.bytesWritten
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues finalized = new android.content.ContentValues();
                finalized.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(mediaUri, finalized, null, null);
                FenvalorSdk.logger.debug(
                        "GAMIFICATION download MediaStore published: uri=%s file=%s",
                        mediaUri,
                        pendingFile.filename
                );
            }
            return true;
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION save download file failed: %s",
                    exception.getMessage()
            );
            if (mediaUri != null) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION download cleanup orphan MediaStore item: uri=%s file=%s",
                        mediaUri,
                        pendingFile.filename
                );
                getContentResolver().delete(mediaUri, null, null);
            }
            return false;
        }
    }

    /**
     * Copies in 8 KB reads until end of stream, then flushes; it does not close either stream,
     * which the caller's try-with-resources does.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        outputStream.flush();
    }

    /**
     * Only video/mp4 and video/quicktime go to the video collection; every other type, including
     * any that passed validation, goes to the images collection.
     */
    private Uri getDownloadCollectionUri(String mimeType) {
        if (isDownloadVideoMimeType(mimeType)) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Chooses a subfolder under Movies for the two video types and under Pictures for everything
     * else; the path is used only on API 29 and above.
     */
    private String getDownloadRelativePath(String mimeType) {
        if (isDownloadVideoMimeType(mimeType)) {
            return Environment.DIRECTORY_MOVIES + "/Fenvalor";
        }
        return Environment.DIRECTORY_PICTURES + "/Fenvalor";
    }

    /**
     * True only on API 28 and below when WRITE_EXTERNAL_STORAGE is not held; from API 29,
     * inserting through MediaStore needs no storage permission.
     */
    private boolean requiresLegacyExternalStorageWritePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The payload is built on the calling thread, usually the background queue, and emitted on the
     * UI thread. sizeBytes is the running bytesWritten count, not the file length.
     */
    private void emitShareFileStatus(
            String status,
            String requestId,
            @Nullable PendingWebShareFile pendingFile
    ) {
        try {
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("type", "FENVALOR_SHARE_FILE_STATUS");
            payload.put("status", status);
            payload.put("requestId", requestId == null ? "" : requestId);
            if (pendingFile != null) {
                payload.put("filename", pendingFile.filename);
                payload.put("mimeType", pendingFile.mimeType);
                payload.put("sizeBytes", pendingFile.bytesWritten);
                payload.put("expectedSizeBytes", pendingFile.expectedSizeBytes);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webEventEmitter.emit(payload);
                }
            });
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION share file status emit error: %s",
                    exception.getMessage()
            );
        }
    }

    /**
     * Fields come from the session when there is one and are null otherwise; the payload factory
     * decides how nulls and the reason appear in the JSON.
     */
    private void emitDownloadFileStatus(
            String status,
            String requestId,
            @Nullable PendingWebShareFile pendingFile,
            @Nullable String reason
    ) {
        try {
            org.json.JSONObject payload = GamificationWebDownloadFilePayloadFactory.createStatus(
                    status,
                    requestId,
                    pendingFile == null ? null : pendingFile.filename,
                    pendingFile == null ? null : pendingFile.mimeType,
                    pendingFile == null ? null : pendingFile.bytesWritten,
                    pendingFile == null ? null : pendingFile.expectedSizeBytes,
                    reason
            );
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webEventEmitter.emit(payload);
                }
            });
        } catch (JSONException exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download file status emit error: %s",
                    exception.getMessage()
            );
        }
    }

    private String normalizeShareMimeType(@Nullable String mimeType) {
        return GamificationWebShareFileContract.normalizeMimeType(mimeType);
    }

    private String sanitizeShareFilename(
            @Nullable String raw,
            String requestId,
            String mimeType
    ) {
        return GamificationWebShareFileContract.sanitizeFilename(raw, requestId, mimeType);
    }

    /**
     * Exact string matches, so a type with parameters or different letter case counts as
     * non-video.
     */
    private boolean isDownloadVideoMimeType(@Nullable String mimeType) {
        return "video/mp4".equals(mimeType)
                || "video/quicktime".equals(mimeType);
    }

    /**
     * Returns null when the file passes. It reads the on-disk length and up to 4096 header bytes,
     * and lets the validation contract compare them with the declared type and size. A read
     * failure gives "unreadable_file". A type with no photo-library asset kind gives
     * "unsupported_media_type", even when the header check passed.
     */
    @Nullable
    private String webDownloadFileValidationFailureReason(PendingWebShareFile pendingFile) {
        try {
            long actualSizeBytes = pendingFile.file.length();
            byte[] header = readWebShareFileHeader(pendingFile.file);
            String failureReason = GamificationWebShareFileValidation.headerFailureReason(
                    pendingFile.mimeType,
                    header,
                    actualSizeBytes,
                    pendingFile.expectedSizeBytes
            );
            if (!isBlank(failureReason)) {
                return failureReason;
            }
        } catch (Exception exception) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION download file validation error: %s",
                    exception.getMessage()
            );
            return "unreadable_file";
        }
        if (GamificationWebDownloadFileConfiguration.photoLibraryAssetKind(pendingFile.mimeType) == null) {
            return "unsupported_media_type";
        }
        return null;
    }

    /**
     * A single read may return fewer than 4096 bytes even for a larger file, and the header is
     * trimmed to what was read. An empty file gives an empty array.
     */
    private byte[] readWebShareFileHeader(File file) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] header = new byte[4096];
            int read = inputStream.read(header);
            if (read <= 0) {
                return new byte[0];
            }
            return Arrays.copyOf(header, read);
        }
    }

    /**
     * Deletes regular files whose last-modified time is older than now minus 24 hours. Example:
     * with retention 86,400,000 ms, a file modified 25 hours ago is removed and one modified 23
     * hours ago is kept. Subdirectories are skipped, and a null listing, such as an unreadable
     * directory, does nothing.
     */
    private void cleanupStaleWebShareFiles(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long expiresBefore = System.currentTimeMillis() - WEB_SHARE_FILE_RETENTION_MS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < expiresBefore) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Treats null and whitespace-only text as blank; used throughout to reject request ids, chunk
     * data, titles, and failure reasons.
     */
    private boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Runs the merge inline when no background handler exists; otherwise the merge is queued
     * behind any pending share or download work.
     */
    private void mergeLatestRecordingWithWebAudioAsync() {
        if (backgroundHandler == null) {
            mergeLatestRecordingWithWebAudio();
        } else {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    mergeLatestRecordingWithWebAudio();
                }
            });
        }
    }

    /**
     * Muxes the saved page audio into the last screen recording. If the audio or the video file is
     * missing, it clears the merge flag and reports info. Otherwise it writes "merged_" plus the
     * video name beside the video, transcoding Opus or WebM audio to AAC first. It points the
     * recorder's metadata at the merged file, and in the end releases the pending clip and emits
     * recording info.
     */
    private void mergeLatestRecordingWithWebAudio() {
        if (screenRecorder == null || pendingWebAudioFile == null
                || !pendingWebAudioFile.exists()) {
            // These early exits run before the try block, so the pending clip is kept; they only
            // clear the flag and tell the page the recording state.
            recordingMergeInProgress = false;
            // Notify UI when no merge needed
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emitRecordingInfo("");
                }
            });
            return;
        }

        RecordingMetadata videoMetadata = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            videoMetadata = screenRecorder.getLastRecordingMetadata();
        }
        if (videoMetadata == null || videoMetadata.getOutputFile() == null
                || !videoMetadata.getOutputFile().exists()) {
            recordingMergeInProgress = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emitRecordingInfo("");
                }
            });
            return;
        }

        File videoFile = videoMetadata.getOutputFile();
        File outputFile = new File(videoFile.getParentFile(), "merged_" + videoFile.getName());
        MediaExtractor videoExtractor = null;
        MediaExtractor audioExtractor = null;
        MediaMuxer muxer = null;
        File sourceAudioFile = null;
        File transcodedAudioFile = null;
        File webAudioFile;
        long webAudioStartOffsetMs;
        // Snapshot under the same lock as saveWebAudioRecording, so the merge uses one consistent
        // clip and offset even if a new clip is saved meanwhile.
        synchronized (this) {
            webAudioFile = pendingWebAudioFile;
            webAudioStartOffsetMs = pendingWebAudioStartOffsetMs;
        }

        try {
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }

            videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoFile.getAbsolutePath());
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(webAudioFile.getAbsolutePath());
            sourceAudioFile = webAudioFile;
            int videoTrack = selectTrack(videoExtractor, "video/");
            int audioTrack = selectTrack(audioExtractor, "audio/");
            // The returns inside this try still run the finally block, so the pending clip is
            // released and an info event is emitted on these paths too.
            if (videoTrack < 0 || audioTrack < 0) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION Android merge skipped: missing readable track"
                );
                releaseExtractor(videoExtractor);
                releaseExtractor(audioExtractor);
                recordingMergeInProgress = false;
                return;
            }

            videoExtractor.selectTrack(videoTrack);
            audioExtractor.selectTrack(audioTrack);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrack);
            String audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
            // Audio whose MIME type mentions opus or webm is decoded and re-encoded to AAC into a
            // "transcoded_" file, and the extractor is reopened on that file before muxing into
            // the MPEG-4 output.
            if (audioMime != null && (audioMime.contains("opus") || audioMime.contains("webm"))) {
                transcodedAudioFile = new File(
                        videoFile.getParentFile(),
                        "transcoded_" + videoFile.getName()
                );
                if (!transcodeAudioToAac(webAudioFile, transcodedAudioFile)) {
                    FenvalorSdk.logger.debug(
                            "GAMIFICATION Android merge skipped: failed to transcode web audio"
                    );
                    releaseExtractor(videoExtractor);
                    releaseExtractor(audioExtractor);
                    recordingMergeInProgress = false; // Reset flag
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emitRecordingInfo("");
                        }
                    });
                    return;
                }
                sourceAudioFile = transcodedAudioFile;
                releaseExtractor(audioExtractor);
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(sourceAudioFile.getAbsolutePath());
                audioTrack = selectTrack(audioExtractor, "audio/");
                if (audioTrack < 0) {
                    FenvalorSdk.logger.debug(
                            "GAMIFICATION Android merge skipped: transcoded audio has no readable track"
                    );
                    releaseExtractor(videoExtractor);
                    releaseExtractor(audioExtractor);
                    recordingMergeInProgress = false; // Reset flag
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emitRecordingInfo("");
                        }
                    });
                    return;
                }
                audioExtractor.selectTrack(audioTrack);
                audioFormat = audioExtractor.getTrackFormat(audioTrack);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Video samples are written first, then audio. Audio times are shifted by the
                // page's start offset converted to microseconds; for example, an offset of 1500 ms
                // adds 1,500,000 µs to every audio sample time.
                muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int outputVideoTrack = muxer.addTrack(videoFormat);
                int outputAudioTrack = muxer.addTrack(audioFormat);
                muxer.start();

                writeSamples(videoExtractor, muxer, outputVideoTrack, 0);
                writeSamples(audioExtractor, muxer, outputAudioTrack, webAudioStartOffsetMs * 1000L);
                muxer.stop();
                muxer.release();

                releaseExtractor(videoExtractor);
                releaseExtractor(audioExtractor);

                // Replaces the metadata with the merged file under the same recording id, so later
                // info and share requests use the version with audio.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    screenRecorder.replaceLastRecordingMetadata(
                            new RecordingMetadata(videoMetadata.getRecordingId(), outputFile)
                    );
                }
                recordingMergeInProgress = false; // Mark merge complete
            }
        } catch (Exception exception) {
            FenvalorSdk.logger.debug("GAMIFICATION Android merge error: %s", exception.getMessage());
            releaseExtractor(videoExtractor);
            releaseExtractor(audioExtractor);
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
            recordingMergeInProgress = false;
        } finally {
            synchronized (this) {
                // audio that the page saved during the merge stays for the next recording
                if (pendingWebAudioFile == webAudioFile) {
                    pendingWebAudioFile = null;
                    pendingWebAudioStartOffsetMs = 0;
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emitRecordingInfo("");
                }
            });
        }
    }

    /**
     * Decodes the input's first audio track and re-encodes it as AAC-LC at 128 kbps into an MPEG-4
     * file. Sample rate and channel count are copied from the input, defaulting to 48000 Hz and 1
     * channel when missing. It returns true only after the encoder emits end of stream, and false
     * on any abort or exception. The finally block releases the extractor, both codecs, and the
     * muxer in every case.
     */
    private boolean transcodeAudioToAac(File inputFile, File outputFile) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaCodec encoder = null;
        MediaMuxer muxer = null;
        int muxTrack = -1;

        try {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode start input=%s output=%s",
                    inputFile.getAbsolutePath(),
                    outputFile.getAbsolutePath()
            );

            extractor.setDataSource(inputFile.getAbsolutePath());
            int trackIndex = selectTrack(extractor, "audio/");
            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode selected audioTrack=%s",
                    trackIndex
            );

            if (trackIndex < 0) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION Android transcode abort: no audio track"
                );
                return false;
            }

            extractor.selectTrack(trackIndex);

            MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
            String inputMime = inputFormat.getString(MediaFormat.KEY_MIME);

            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode inputFormat=%s",
                    inputFormat
            );

            if (inputMime == null) {
                FenvalorSdk.logger.debug(
                        "GAMIFICATION Android transcode abort: input mime null"
                );
                return false;
            }

            int sampleRate = inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    : 48000;

            int channelCount = inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    : 1;

            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode inputMime=%s sampleRate=%s channelCount=%s",
                    inputMime,
                    sampleRate,
                    channelCount
            );

            decoder = MediaCodec.createDecoderByType(inputMime);
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            FenvalorSdk.logger.debug("GAMIFICATION Android transcode decoder started");

            MediaFormat outputFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC,
                    sampleRate,
                    channelCount
            );

            outputFormat.setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC
            );

            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode outputFormat=%s",
                    outputFormat
            );

            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            FenvalorSdk.logger.debug("GAMIFICATION Android transcode encoder started");

            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }

            FenvalorSdk.logger.debug("GAMIFICATION Android transcode muxer created");

            // Every dequeue waits at most 10,000 µs (10 ms), so one pass of the loop blocks
            // briefly instead of forever when a codec has nothing ready.
            long timeoutUs = 10_000L;
            boolean extractorEnded = false;
            boolean decoderEnded = false;
            boolean encoderEnded = false;

            MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
            int pendingDecoderOutIndex = -1;

            boolean loggedFirstDecoderInput = false;
            boolean loggedFirstDecoderOutput = false;
            boolean loggedFirstEncoderOutput = false;

            // Each pass feeds one sample from the extractor to the decoder, moves one decoded
            // buffer to the encoder, and drains one encoded buffer to the muxer. The loop ends
            // only when an encoded buffer carries the end-of-stream flag.
            while (!encoderEnded) {
                if (!extractorEnded) {
                    int inIndex = decoder.dequeueInputBuffer(timeoutUs);

                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? decoder.getInputBuffer(inIndex)
                                : null;

                        if (inputBuffer != null) {
                            int sampleSize = extractor.readSampleData(inputBuffer, 0);

                            // A negative sample size means the extractor is out of data. An empty
                            // buffer with the end-of-stream flag is queued so the decoder can
                            // flush, and no more input is read.
                            if (sampleSize < 0) {
                                FenvalorSdk.logger.debug(
                                        "GAMIFICATION Android transcode extractor EOS"
                                );

                                decoder.queueInputBuffer(
                                        inIndex,
                                        0,
                                        0,
                                        0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                );

                                extractorEnded = true;
                            } else {
                                long presentationTimeUs = extractor.getSampleTime();

                                if (!loggedFirstDecoderInput) {
                                    FenvalorSdk.logger.debug(
                                            "GAMIFICATION Android transcode first decoder input sampleSize=%s pts=%s flags=%s",
                                            sampleSize,
                                            presentationTimeUs,
                                            extractor.getSampleFlags()
                                    );
                                    loggedFirstDecoderInput = true;
                                }

                                decoder.queueInputBuffer(
                                        inIndex,
                                        0,
                                        sampleSize,
                                        presentationTimeUs,
                                        extractor.getSampleFlags()
                                );

                                extractor.advance();
                            }
                        }
                    }
                }

                if (!decoderEnded) {
                    // A decoded buffer held back in the previous pass is retried first.
                    // decoderInfo still describes it, because no new dequeue has overwritten it in
                    // between.
                    int outIndex = pendingDecoderOutIndex >= 0
                            ? pendingDecoderOutIndex
                            : decoder.dequeueOutputBuffer(decoderInfo, timeoutUs);
                    pendingDecoderOutIndex = -1;

                    if (outIndex >= 0) {
                        ByteBuffer decodedData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                ? decoder.getOutputBuffer(outIndex)
                                : null;

                        if (decodedData != null) {
                            if (!loggedFirstDecoderOutput) {
                                FenvalorSdk.logger.debug(
                                        "GAMIFICATION Android transcode first decoder output size=%s pts=%s flags=%s",
                                        decoderInfo.size,
                                        decoderInfo.presentationTimeUs,
                                        decoderInfo.flags
                                );
                                loggedFirstDecoderOutput = true;
                            }

                            int encInIndex = encoder.dequeueInputBuffer(timeoutUs);

                            if (encInIndex >= 0) {
                                ByteBuffer encInputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                        ? encoder.getInputBuffer(encInIndex)
                                        : null;

                                if (encInputBuffer != null) {
                                    encInputBuffer.clear();

                                    if (decoderInfo.size > 0) {
                                        decodedData.position(decoderInfo.offset);
                                        decodedData.limit(decoderInfo.offset + decoderInfo.size);
                                        encInputBuffer.put(decodedData);
                                    }

                                    // The decoder's end-of-stream flag is passed on to the
                                    // encoder, so the end of the input reaches the encoder's
                                    // output and ends the loop.
                                    encoder.queueInputBuffer(
                                            encInIndex,
                                            0,
                                            decoderInfo.size,
                                            decoderInfo.presentationTimeUs,
                                            (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                                                    ? MediaCodec.BUFFER_FLAG_END_OF_STREAM
                                                    : 0
                                    );
                                }
                            } else {
                                // no free encoder input yet: keep the decoded buffer for the next pass
                                pendingDecoderOutIndex = outIndex;
                            }
                        }

                        // The decoded buffer goes back to the decoder only after it has been
                        // handed to the encoder. Decoder end of stream is recorded only for a
                        // buffer that was actually forwarded.
                        if (pendingDecoderOutIndex < 0) {
                            decoder.releaseOutputBuffer(outIndex, false);

                            if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                decoderEnded = true;
                            }
                        }
                    }
                }

                int encoderOut = encoder.dequeueOutputBuffer(encoderInfo, timeoutUs);

                if (encoderOut == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }

                // The muxer track can be added only once the encoder reports its real output
                // format; that also starts the muxer. A second format change aborts, since a
                // started muxer cannot take a new track.
                if (encoderOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (muxTrack >= 0) {
                        FenvalorSdk.logger.debug(
                                "GAMIFICATION Android transcode abort: encoder output format changed twice"
                        );
                        return false;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        muxTrack = muxer.addTrack(encoder.getOutputFormat());
                        muxer.start();

                        FenvalorSdk.logger.debug(
                                "GAMIFICATION Android transcode mux track added muxTrack=%s format=%s",
                                muxTrack,
                                encoder.getOutputFormat()
                        );
                    }

                    continue;
                }

                if (encoderOut >= 0) {
                    ByteBuffer encodedData = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? encoder.getOutputBuffer(encoderOut)
                            : null;

                    if (encodedData == null) {
                        FenvalorSdk.logger.debug(
                                "GAMIFICATION Android transcode abort: encodedData null"
                        );
                        return false;
                    }

                    // Codec-config buffers are reduced to size 0 so they are not written as
                    // samples; their data already reached the muxer through the output format.
                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoderInfo.size = 0;
                    }

                    // Samples are written only after the muxer track exists; any data produced
                    // before the format change is dropped.
                    if (encoderInfo.size > 0 && muxTrack >= 0) {
                        if (!loggedFirstEncoderOutput) {
                            FenvalorSdk.logger.debug(
                                    "GAMIFICATION Android transcode first encoder output size=%s pts=%s flags=%s",
                                    encoderInfo.size,
                                    encoderInfo.presentationTimeUs,
                                    encoderInfo.flags
                            );
                            loggedFirstEncoderOutput = true;
                        }

                        encodedData.position(encoderInfo.offset);
                        encodedData.limit(encoderInfo.offset + encoderInfo.size);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            muxer.writeSampleData(muxTrack, encodedData, encoderInfo);
                        }
                    }

                    if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encoderEnded = true;
                    }

                    encoder.releaseOutputBuffer(encoderOut, false);
                }
            }

            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode completed successfully"
            );

            return true;
        } catch (Exception error) {
            FenvalorSdk.logger.debug(
                    "GAMIFICATION Android transcode error: %s",
                    error.getMessage()
            );

            Log.e(
                    "FenvalorSDK",
                    "GAMIFICATION Android transcode exception",
                    error
            );

            return false;
        } finally {
            releaseExtractor(extractor);
            releaseCodec(decoder);
            releaseCodec(encoder);

            if (muxer != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        muxer.stop();
                    }
                } catch (Exception ignored) {
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        muxer.release();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix, so "audio/"
     * matches "audio/opus" or "audio/mp4a-latm". Returns -1 when no track matches.
     */
    private int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies every remaining sample of the selected track into the muxer through a reused 1 MB
     * buffer. The offset is added to each timestamp, and only the sync flag is kept, mapped to the
     * key-frame flag. The loop stops when readSampleData returns a negative size.
     */
    private void writeSamples(MediaExtractor extractor, MediaMuxer muxer, int outputTrack, long timeOffsetUs) {
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }

            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = extractor.getSampleTime() + timeOffsetUs;
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME
                    : 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                muxer.writeSampleData(outputTrack, buffer, info);
            }
            extractor.advance();
        }
    }

    /**
     * Null-tolerant release that swallows errors, so cleanup paths can call it on extractors that
     * may already be released.
     */
    private void releaseExtractor(MediaExtractor extractor) {
        if (extractor == null) {
            return;
        }
        try {
            extractor.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops and then releases, swallowing errors from each step separately, so a codec that never
     * started or has already stopped is still released.
     */
    private void releaseCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Exception ignored) {
        }
        try {
            codec.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the spinner and asks the SDK for game details by id. A failure hides the spinner,
     * shows the error message, and closes the activity; a response goes to processGameResponse.
     */
    private void loadGameDetail(String gameId) {
        progressBar.setVisibility(View.VISIBLE);

        FenvalorSdk.getInstance().getGameDetail(gameId, new APICallback<GamificationResponse<GamificationGame>>() {
            @Override
            public void onResponse(GamificationResponse<GamificationGame> response) {
                processGameResponse(response);
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(GamificationActivity.this, "Failed to load game: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Same flow as loadGameDetail, but looks the game up by its code.
     */
    private void loadGameByCode(String gameCode) {
        progressBar.setVisibility(View.VISIBLE);

        FenvalorSdk.getInstance().getGameByCode(gameCode, new APICallback<GamificationResponse<GamificationGame>>() {
            @Override
            public void onResponse(GamificationResponse<GamificationGame> response) {
                processGameResponse(response);
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(GamificationActivity.this, "Failed to load game: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * With data present, the close button follows the game's setting and its template URL is
     * loaded; an empty URL closes the activity. A null response and a response without data show
     * different messages, and both close the activity.
     */
    private void processGameResponse(GamificationResponse<GamificationGame> response) {
        progressBar.setVisibility(View.GONE);
        if (response != null && response.getData() != null) {
            GamificationGame game = response.getData();

            btnClose.setVisibility(game.shouldShowCloseButton() ? View.VISIBLE : View.GONE);

            String gameUrl = game.getTemplateUrl();
            if (gameUrl != null && !gameUrl.isEmpty()) {
                loadWebViewUrl(gameUrl);
            } else {
                Toast.makeText(this, "Game URL not found", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            if (response != null) {
                Toast.makeText(this, "Game data invalid", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Failed to load game details", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * super is not called, so the back button never leaves the game; the close button or a bridge
     * close command is the way out.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, "Please use the close button to exit.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes the consent result code and data to the coordinator, which decides whether the
     * recording start goes ahead.
     */
    private void handleScreenCaptureResult(ActivityResult result) {
        if (recordingCoordinator != null) {
            recordingCoordinator.onScreenCapturePermissionResult(
                    result.getResultCode(),
                    result.getData()
            );
        }
    }

    /**
     * Passes the microphone answer to the coordinator, which asked for it through
     * requestRecordAudioPermission.
     */
    private void handleRecordAudioPermissionResult(Boolean granted) {
        if (recordingCoordinator != null) {
            recordingCoordinator.onRecordAudioPermissionResult(granted);
        }
    }
}
