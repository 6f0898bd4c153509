/*
 * Carries the request id of a close-game message from the page, so the reply status can echo it.
 */
package com.fenvalor.gamification.bridge;

public final class GamificationCloseGameCommand {
    private final String requestId;

    public GamificationCloseGameCommand(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
