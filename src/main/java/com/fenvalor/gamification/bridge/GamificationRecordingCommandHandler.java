/*
 * Receives the page's start, stop and share screen-recording requests, each as a command tagged
 * with its action.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationRecordingCommandHandler {
    void onStartRequested(ScreenRecordingCommand command);

    void onStopRequested(ScreenRecordingCommand command);

    void onShareRequested(ScreenRecordingCommand command);
}
