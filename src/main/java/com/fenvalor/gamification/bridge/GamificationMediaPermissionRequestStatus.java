/*
 * Lists the outcomes a media-permission request can end in. resolve picks one from the current
 * camera and microphone states, whether the app has already prompted, and the page's settings
 * flag.
 */
package com.fenvalor.gamification.bridge;

public enum GamificationMediaPermissionRequestStatus {
    GRANTED,
    PROMPTED,
    OPENED_SETTINGS,
    DENIED,
    BLOCKED,
    UNAVAILABLE;

    public static GamificationMediaPermissionRequestStatus resolve(
            boolean alreadyPrompted,
            GamificationMediaPermissions permissions,
            boolean openSettingsIfBlocked
    ) {
        if (permissions.allGranted()) {
            return GRANTED;
        }
        // Reaching this point with neither permission open means both are UNAVAILABLE, since a
        // GRANTED state with nothing open would have passed allGranted.
        if (!GamificationMediaPermissions.isOpen(permissions.getCamera())
                && !GamificationMediaPermissions.isOpen(permissions.getMicrophone())) {
            return UNAVAILABLE;
        }
        // Any permission still open after a prompt counts as DENIED; for example, camera DENIED
        // with microphone GRANTED and alreadyPrompted true gives DENIED.
        if (alreadyPrompted) {
            return DENIED;
        }
        // Not granted and no longer promptable: only the app settings can change it.
        return openSettingsIfBlocked ? OPENED_SETTINGS : BLOCKED;
    }
}
