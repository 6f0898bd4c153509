/*
 * Drives GamificationRecordingCoordinator through its start, stop and share flows against a proxy
 * host, checking the last host call after each step. The proxy logs each call, renders emitStatus
 * as its three arguments joined by spaces, and answers from a map keyed by method name. The
 * coordinator's state carries over between steps in a test, so a step's result depends on the
 * steps before it.
 */
package com.fenvalor.gamification.recording;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;

import android.content.Intent;

import com.fenvalor.gamification.bridge.ScreenRecordingAction;
import com.fenvalor.gamification.bridge.ScreenRecordingCommand;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.*;

public class GamificationRecordingCoordinatorTest {
    /**
     * Methods with no entry return null, which suits only void methods or object return types.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final GamificationRecordingCoordinator c = new GamificationRecordingCoordinator(
            (GamificationRecordingCoordinatorHost) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{GamificationRecordingCoordinatorHost.class}, (p, m, a) -> {
                        // For example, an emitStatus call logs as "START UNSUPPORTED_API a":
                        // action, status, then request id.
                        calls.add(m.getName().equals("emitStatus") ? a[0] + " " + a[1] + " " + a[2] : m.getName());
                        return answers.get(m.getName());
                    }));

    {
        // Defaults: the permission check, recording operations and availability all succeed, and
        // the API level is 29.
        for (String k : new String[]{"hasRecordAudioPermission", "startRecording", "stopRecording",
                "hasRecordingAvailable", "shareRecording"}) {
            answers.put(k, true);
        }
        answers.put("getApiLevel", 29);
    }

    private static ScreenRecordingCommand cmd(String id) {
        // Every command carries START; the stop and share cases below still log STOP and SHARE, so
        // the emitted action follows the handler called, not the command.
        return new ScreenRecordingCommand(ScreenRecordingAction.START, id, null);
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    private String start(String id) {
        c.onStartRequested(cmd(id));
        return last();
    }

    private String consent(int resultCode) {
        c.onScreenCapturePermissionResult(resultCode, new Intent());
        return last();
    }

    @Test
    public void start() {
        // Level 28 is rejected before any permission check, and 29 is accepted.
        answers.put("getApiLevel", 28);
        assertEquals("START UNSUPPORTED_API a", start("a"));
        answers.put("getApiLevel", 29);
        answers.put("hasRecordAudioPermission", false);
        assertEquals("requestRecordAudioPermission", start("b"));
        // A denied microphone permission ends the pending request b; the later grant leaves the
        // last call unchanged, so no consent is requested.
        c.onRecordAudioPermissionResult(false);
        assertEquals("START PERMISSION_DENIED b", last());
        c.onRecordAudioPermissionResult(true);
        assertEquals("START PERMISSION_DENIED b", last());
        start("c");
        c.onRecordAudioPermissionResult(true);
        assertEquals("requestScreenCaptureConsent", last());
        assertEquals("START CONSENT_DENIED c", consent(RESULT_CANCELED));
        answers.put("hasRecordAudioPermission", true);
        // Consent is given, but the host fails to start, so request d ends in ERROR.
        answers.put("startRecording", false);
        assertEquals("requestScreenCaptureConsent", start("d"));
        assertEquals("START ERROR d", consent(RESULT_OK));
        answers.put("startRecording", true);
        start("e");
        assertEquals("startRecording", consent(RESULT_OK));
        // A start failure reported after consent gives ERROR, and a late onRecordingStarted
        // afterward does not make recording active.
        c.onRecordingStartFailed();
        assertEquals("START ERROR e", last());
        c.onRecordingStarted();
        assertFalse(c.isRecordingActive());
        start("f");
        consent(RESULT_OK);
        // STARTED is emitted only once the host reports the start; a further start is then
        // answered with ALREADY_RECORDING without asking again.
        c.onRecordingStarted();
        assertEquals("START STARTED f", last());
        assertTrue(c.isRecordingActive());
        assertEquals("START ALREADY_RECORDING g", start("g"));
    }

    @Test
    public void stopAndShare() {
        c.onStopRequested(cmd("a"));
        assertEquals("STOP NOT_RECORDING a", last());
        // The stop result differs by outcome, but recording is inactive either way, so the next
        // iteration can start again.
        for (boolean ok : new boolean[]{true, false}) {
            answers.put("stopRecording", ok);
            start("s");
            consent(RESULT_OK);
            c.onRecordingStarted();
            c.onStopRequested(cmd("b"));
            assertEquals(ok ? "STOP STOPPED b" : "STOP ERROR b", last());
            assertFalse(c.isRecordingActive());
        }
        String[] expected = {"SHARE NO_RECORDING c", "SHARE SHARE_OPENED c", "SHARE ERROR c"};
        // i = 0 means nothing is available (NO_RECORDING), i = 1 means available and shared
        // (SHARE_OPENED), and i = 2 means available but the share fails (ERROR).
        for (int i = 0; i < 3; i++) {
            answers.put("hasRecordingAvailable", i > 0);
            answers.put("shareRecording", i < 2);
            c.onShareRequested(cmd("c"));
            assertEquals(expected[i], last());
        }
    }
}
