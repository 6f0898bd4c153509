/*
 * Receives the navigate commands the bridge builds from FENVALOR_NAVIGATE messages.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationNavigateHandler {
    void onNavigateRequested(GamificationNavigateCommand command);
}
