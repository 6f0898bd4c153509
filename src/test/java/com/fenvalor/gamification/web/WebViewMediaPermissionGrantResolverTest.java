/*
 * Checks the static helpers that pick out media-capture resources in a WebView permission request,
 * map them to Android runtime permissions, and choose which resources to grant from the camera and
 * microphone results.
 */
package com.fenvalor.gamification.web;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static com.fenvalor.gamification.web.WebViewMediaPermissionGrantResolver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WebViewMediaPermissionGrantResolverTest {
    /**
     * The protected media ID is included to show that it counts as neither capture nor grantable.
     */
    private static final String[] ALL = {RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID, RESOURCE_AUDIO_CAPTURE};

    @Test
    public void resolves() {
        assertTrue(containsMediaCaptureResource(new String[]{RESOURCE_AUDIO_CAPTURE}));
        assertFalse(containsMediaCaptureResource(new String[]{RESOURCE_PROTECTED_MEDIA_ID}));
        assertFalse(containsMediaCaptureResource(null));
        // Video maps to CAMERA and audio to RECORD_AUDIO, in that order; the protected media ID
        // adds no permission.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, getRequestedAndroidPermissions(ALL));
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE},
                getGrantableWebResources(ALL, true, true));
        // The flags are camera then microphone: microphone alone grants only audio, and with
        // neither granted the result is an empty array, not null.
        assertArrayEquals(new String[]{RESOURCE_AUDIO_CAPTURE}, getGrantableWebResources(ALL, false, true));
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, getGrantableWebResources(ALL, true, false));
        assertArrayEquals(new String[0], getGrantableWebResources(ALL, false, false));
    }
}
