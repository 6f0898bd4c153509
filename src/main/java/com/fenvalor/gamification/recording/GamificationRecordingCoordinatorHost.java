package com.fenvalor.gamification.recording;

import com.fenvalor.gamification.bridge.ScreenRecordingAction;
import com.fenvalor.gamification.bridge.ScreenRecordingCommand;
import com.fenvalor.gamification.bridge.ScreenRecordingStatus;

public interface GamificationRecordingCoordinatorHost {
    int getApiLevel();

    boolean hasRecordAudioPermission();

    void requestRecordAudioPermission();

    void requestScreenCaptureConsent();

    boolean startRecording(ScreenRecordingCommand command, RecordingConsentRequest consentRequest);

    boolean stopRecording(ScreenRecordingCommand command);

    boolean hasRecordingAvailable();

    boolean shareRecording(ScreenRecordingCommand command);

    void emitStatus(ScreenRecordingAction action, ScreenRecordingStatus status, String requestId);
}
