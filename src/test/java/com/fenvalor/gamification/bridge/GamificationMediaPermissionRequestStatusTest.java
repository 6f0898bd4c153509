/*
 * Checks how GamificationMediaPermissionRequestStatus.resolve turns a prompted flag, the camera
 * and microphone states and an open-settings flag into a status.
 */
package com.fenvalor.gamification.bridge;

import static com.fenvalor.gamification.bridge.GamificationMediaPermissionState.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GamificationMediaPermissionRequestStatusTest {
    private static String resolve(boolean prompted, GamificationMediaPermissionState camera,
            GamificationMediaPermissionState mic, boolean openSettings) {
        // Wraps the two states in GamificationMediaPermissions and compares by enum name, so each
        // case fits on one line.
        return GamificationMediaPermissionRequestStatus.resolve(
                prompted, new GamificationMediaPermissions(camera, mic), openSettings).name();
    }

    @Test
    public void resolves() {
        assertEquals("GRANTED", resolve(true, GRANTED, GRANTED, true));
        // One granted device with the other unavailable still gives GRANTED.
        assertEquals("GRANTED", resolve(false, UNAVAILABLE, GRANTED, false));
        assertEquals("UNAVAILABLE", resolve(false, UNAVAILABLE, UNAVAILABLE, true));
        assertEquals("DENIED", resolve(true, GRANTED, DENIED, true));
        // An unprompted denial gives BLOCKED when settings are not opened; the next case shows
        // that with openSettings true it gives OPENED_SETTINGS.
        assertEquals("BLOCKED", resolve(false, DENIED, GRANTED, false));
        assertEquals("OPENED_SETTINGS", resolve(false, UNAVAILABLE, DENIED, true));
    }
}
