/*
 * Receives recording-info requests, kept apart from the start, stop and share handler.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationRecordingInfoHandler {
    void onRecordingInfoRequested(ScreenRecordingCommand command);
}
