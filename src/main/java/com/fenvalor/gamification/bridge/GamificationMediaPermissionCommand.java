/*
 * Carries a media-permission message's request id and whether the page wants the app settings
 * opened when access can no longer be requested. The bridge defaults that flag to false.
 */
package com.fenvalor.gamification.bridge;

public final class GamificationMediaPermissionCommand {
    private final String requestId;
    private final boolean openSettingsIfBlocked;

    public GamificationMediaPermissionCommand(String requestId, boolean openSettingsIfBlocked) {
        this.requestId = requestId;
        this.openSettingsIfBlocked = openSettingsIfBlocked;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean shouldOpenSettingsIfBlocked() {
        return openSettingsIfBlocked;
    }
}
