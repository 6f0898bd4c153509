/*
 * Receives start and stop speech-recognition requests; both use the same command shape.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationSpeechCommandHandler {
    void onStartSpeechRequested(SpeechRecognitionCommand command);

    void onStopSpeechRequested(SpeechRecognitionCommand command);
}
