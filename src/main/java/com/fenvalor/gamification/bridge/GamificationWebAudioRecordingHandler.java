/*
 * Receives requests to save audio that the page recorded and sent as base64 data.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationWebAudioRecordingHandler {
    void onSaveWebAudioRecordingRequested(WebAudioRecordingCommand command);
}
