/*
 * Holds the host app's identifiers and access token in one process-wide instance and fetches game
 * descriptions from the game API. setup replaces that instance. getGameDetail and getGameByCode
 * both go through requestGame, which runs fetchGame on a shared worker thread and posts the
 * outcome back to the main looper. fetchGame builds the URL from the base URL, a path prefix and
 * the percent-encoded key, sends the token as a Bearer header, and parses the body's data object
 * into a GamificationGame.
 */
package com.fenvalor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The SDK's entry point: a host app calls {@link #setup} once before starting a game. */
public final class FenvalorSdk {

    /**
     * One shared logger, reachable from other packages such as the bridge.
     */
    public static final Logger logger = new Logger();

    /**
     * Used for both the connect phase and the read phase, so a single request can wait about 20
     * seconds in all before it fails.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * A single worker runs requests one at a time, in the order they were submitted. It is a
     * daemon thread, so it never keeps the JVM alive on its own.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "FenvalorSdk");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts with empty strings, so getInstance never returns null before setup. It is volatile so
     * that a setup on one thread is seen by requests started from another.
     */
    private static volatile FenvalorSdk instance = new FenvalorSdk("", "", "", "", "");

    private final String apiBaseUrl;
    private final String uid;
    private final String portalId;
    private final String propsId;
    private final String gamificationAccessToken;

    private FenvalorSdk(String apiBaseUrl, String uid, String portalId, String propsId,
                        String gamificationAccessToken) {
        this.apiBaseUrl = apiBaseUrl;
        this.uid = uid;
        this.portalId = portalId;
        this.propsId = propsId;
        this.gamificationAccessToken = gamificationAccessToken;
    }

    /**
     * Replaces the whole instance instead of changing fields. A request already running keeps the
     * consistent set of values it started with, because requestGame captures this.
     */
    public static void setup(String apiBaseUrl, String uid, String portalId, String propsId,
                             String gamificationAccessToken) {
        instance = new FenvalorSdk(apiBaseUrl, uid, portalId, propsId, gamificationAccessToken);
    }

    static FenvalorSdk getInstance() {
        return instance;
    }

    /**
     * This switch is process-wide and applies to every WebView in the app, not only the game's.
     */
    static void enableWebViewRemoteDebugging() {
        WebView.setWebContentsDebuggingEnabled(true);
    }

    String getUid() {
        return uid;
    }

    String getPortalId() {
        return portalId;
    }

    String getPropsId() {
        return propsId;
    }

    String getGamificationAccessToken() {
        return gamificationAccessToken;
    }

    /**
     * The two lookups differ only in the path prefix. For example, game id 42 fetches
     * {apiBaseUrl}/games/42.
     */
    void getGameDetail(String gameId, APICallback<GamificationResponse<GamificationGame>> callback) {
        requestGame("/games/", gameId, callback);
    }

    void getGameByCode(String gameCode, APICallback<GamificationResponse<GamificationGame>> callback) {
        requestGame("/games/by-code/", gameCode, callback);
    }

    // GETs {apiBaseUrl}{pathPrefix}{encoded key} off the main thread; the callback runs on the main thread.
    private void requestGame(final String pathPrefix, final String key,
                             final APICallback<GamificationResponse<GamificationGame>> callback) {
        EXECUTOR.execute(() -> {
            try {
                final GamificationResponse<GamificationGame> response = fetchGame(pathPrefix, key);
                postToMain(() -> callback.onResponse(response));
            } catch (final Exception e) {
                postToMain(() -> callback.onFailure(e));
            }
        });
    }

    private GamificationResponse<GamificationGame> fetchGame(String pathPrefix, String key)
            throws IOException, JSONException {
        // URLEncoder produces form encoding, which writes a space as '+'. Swapping that for %20
        // makes a valid path segment, so 'summer cup' becomes summer%20cup. A literal '+' was
        // already encoded as %2B, so only spaces change.
        String encodedKey = URLEncoder.encode(key, "UTF-8").replace("+", "%20");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(apiBaseUrl + pathPrefix + encodedKey).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Authorization", "Bearer " + gamificationAccessToken);
            // getResponseCode sends the request. No method is set, so it is a GET.
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // For a non-2xx status the body comes from the error stream, which can be null;
            // readBody turns that into an empty string.
            String body = readBody(ok ? connection.getInputStream() : connection.getErrorStream());
            // The failure message carries only the status code, for example 'HTTP 404'.
            if (!ok) {
                throw new IOException("HTTP " + code);
            }
            // optJSONObject yields null when 'data' is missing, JSON null or not an object; the
            // response then wraps null instead of failing. A body that is not a JSON object throws
            // JSONException, which reaches onFailure.
            JSONObject data = new JSONObject(body).optJSONObject("data");
            return new GamificationResponse<>(data == null ? null : GamificationGame.fromJson(data));
        } finally {
            // Runs on success and on failure alike, after the body has been read.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end in 8 KiB blocks and closes the stream even if a read throws.
     */
    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once after all bytes are collected avoids splitting a multi-byte UTF-8
            // character across buffer boundaries.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static void postToMain(Runnable runnable) {
        // Creates a Handler on the main looper, so callbacks run on the UI thread and may touch
        // views directly.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Logger {
        private static final String TAG = "FenvalorSDK";

        private Logger() {
        }

        /**
         * Formats with Locale.US so numbers never pick up the device's digits or separators, then
         * logs at debug level under the single tag.
         */
        public void debug(String format, Object... args) {
            Log.d(TAG, String.format(Locale.US, format, args));
        }
    }
}
