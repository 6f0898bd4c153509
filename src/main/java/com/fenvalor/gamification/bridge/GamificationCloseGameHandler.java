/*
 * Receives the page's close-game requests, as dispatched by the bridge's postMessage.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationCloseGameHandler {
    void onCloseGameRequested(GamificationCloseGameCommand command);
}
