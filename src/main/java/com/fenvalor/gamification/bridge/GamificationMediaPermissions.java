/*
 * Pairs the camera and microphone states and decides whether access is settled. allGranted
 * requires that neither state is DENIED or NOT_DETERMINED and that at least one is GRANTED.
 */
package com.fenvalor.gamification.bridge;

public final class GamificationMediaPermissions {
    private final GamificationMediaPermissionState camera;
    private final GamificationMediaPermissionState microphone;

    public GamificationMediaPermissions(
            GamificationMediaPermissionState camera,
            GamificationMediaPermissionState microphone
    ) {
        this.camera = camera;
        this.microphone = microphone;
    }

    public GamificationMediaPermissionState getCamera() {
        return camera;
    }

    public GamificationMediaPermissionState getMicrophone() {
        return microphone;
    }

    // Missing hardware (UNAVAILABLE) does not block; a refusal or an unasked permission does.
    public boolean allGranted() {
        // For example, GRANTED with UNAVAILABLE gives true, UNAVAILABLE with UNAVAILABLE gives
        // false, and GRANTED with NOT_DETERMINED gives false.
        return !isOpen(camera) && !isOpen(microphone)
                && (camera == GamificationMediaPermissionState.GRANTED
                || microphone == GamificationMediaPermissionState.GRANTED);
    }

    /**
     * Open means DENIED or NOT_DETERMINED; GRANTED, UNAVAILABLE and null are not open. It is
     * package-private so resolve can share it.
     */
    static boolean isOpen(GamificationMediaPermissionState state) {
        return state == GamificationMediaPermissionState.DENIED
                || state == GamificationMediaPermissionState.NOT_DETERMINED;
    }
}
