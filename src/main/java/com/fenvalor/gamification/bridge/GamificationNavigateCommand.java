/*
 * Carries a navigate request from the page: its request id, the deeplink ('' when the message had
 * none), and whether the game should close as part of it (false unless the page set it).
 */
package com.fenvalor.gamification.bridge;

public final class GamificationNavigateCommand {
    private final String requestId;
    private final String deeplink;
    private final boolean closeGame;

    public GamificationNavigateCommand(String requestId, String deeplink, boolean closeGame) {
        this.requestId = requestId;
        this.deeplink = deeplink;
        this.closeGame = closeGame;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public boolean shouldCloseGame() {
        return closeGame;
    }
}
