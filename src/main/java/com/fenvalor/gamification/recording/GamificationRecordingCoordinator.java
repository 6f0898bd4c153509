package com.fenvalor.gamification.recording;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;

import com.fenvalor.gamification.bridge.ScreenRecordingAction;
import com.fenvalor.gamification.bridge.ScreenRecordingCommand;
import com.fenvalor.gamification.bridge.ScreenRecordingStatus;

/** Start -> microphone permission -> capture consent -> host.startRecording -> started/failed; stop; share. */
public final class GamificationRecordingCoordinator {
    private final GamificationRecordingCoordinatorHost host;
    @Nullable
    private ScreenRecordingCommand pendingStart;
    private boolean active;

    public GamificationRecordingCoordinator(GamificationRecordingCoordinatorHost host) {
        this.host = host;
    }

    public boolean isRecordingActive() {
        return active;
    }

    public void onStartRequested(ScreenRecordingCommand command) {
        if (host.getApiLevel() < Build.VERSION_CODES.Q) {
            emit(ScreenRecordingAction.START, ScreenRecordingStatus.UNSUPPORTED_API, command);
        } else if (active) {
            emit(ScreenRecordingAction.START, ScreenRecordingStatus.ALREADY_RECORDING, command);
        } else {
            pendingStart = command;
            if (host.hasRecordAudioPermission()) {
                host.requestScreenCaptureConsent();
            } else {
                host.requestRecordAudioPermission();
            }
        }
    }

    public void onRecordAudioPermissionResult(Boolean granted) {
        if (pendingStart == null) {
            return;
        }
        if (Boolean.TRUE.equals(granted)) {
            host.requestScreenCaptureConsent();
        } else {
            finishPendingStart(ScreenRecordingStatus.PERMISSION_DENIED);
        }
    }

    public void onScreenCapturePermissionResult(int resultCode, @Nullable Intent data) {
        if (pendingStart == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            finishPendingStart(ScreenRecordingStatus.CONSENT_DENIED);
        } else if (!host.startRecording(pendingStart, new RecordingConsentRequest(resultCode, data))) {
            finishPendingStart(ScreenRecordingStatus.ERROR);
        }
    }

    public void onRecordingStarted() {
        if (pendingStart == null) {
            return;
        }
        active = true;
        finishPendingStart(ScreenRecordingStatus.STARTED);
    }

    public void onRecordingStartFailed() {
        if (pendingStart != null) {
            finishPendingStart(ScreenRecordingStatus.ERROR);
        }
    }

    public void onStopRequested(ScreenRecordingCommand command) {
        if (!active) {
            emit(ScreenRecordingAction.STOP, ScreenRecordingStatus.NOT_RECORDING, command);
            return;
        }
        active = false;
        emit(ScreenRecordingAction.STOP, host.stopRecording(command)
                ? ScreenRecordingStatus.STOPPED : ScreenRecordingStatus.ERROR, command);
    }

    public void onShareRequested(ScreenRecordingCommand command) {
        if (!host.hasRecordingAvailable()) {
            emit(ScreenRecordingAction.SHARE, ScreenRecordingStatus.NO_RECORDING, command);
            return;
        }
        emit(ScreenRecordingAction.SHARE, host.shareRecording(command)
                ? ScreenRecordingStatus.SHARE_OPENED : ScreenRecordingStatus.ERROR, command);
    }

    // Reports the outcome of the pending start and forgets it.
    private void finishPendingStart(ScreenRecordingStatus status) {
        ScreenRecordingCommand command = pendingStart;
        pendingStart = null;
        emit(ScreenRecordingAction.START, status, command);
    }

    private void emit(ScreenRecordingAction action, ScreenRecordingStatus status, ScreenRecordingCommand command) {
        host.emitStatus(action, status, command.getRequestId());
    }
}
