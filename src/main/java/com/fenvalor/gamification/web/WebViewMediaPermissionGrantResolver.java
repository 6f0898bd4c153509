package com.fenvalor.gamification.web;

import android.Manifest;
import android.webkit.PermissionRequest;

import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

public final class WebViewMediaPermissionGrantResolver {
    private WebViewMediaPermissionGrantResolver() {
    }

    public static boolean containsMediaCaptureResource(@Nullable String[] resources) {
        if (resources == null) {
            return false;
        }
        for (String resource : resources) {
            if (androidPermissionFor(resource) != null) {
                return true;
            }
        }
        return false;
    }

    public static String[] getRequestedAndroidPermissions(@Nullable String[] resources) {
        Set<String> permissions = new LinkedHashSet<>();
        if (resources != null) {
            for (String resource : resources) {
                String permission = androidPermissionFor(resource);
                if (permission != null) {
                    permissions.add(permission);
                }
            }
        }
        return permissions.toArray(new String[0]);
    }

    public static String[] getGrantableWebResources(
            @Nullable String[] resources,
            boolean cameraGranted,
            boolean microphoneGranted
    ) {
        Set<String> grantable = new LinkedHashSet<>();
        if (resources != null) {
            for (String resource : resources) {
                String permission = androidPermissionFor(resource);
                if ((Manifest.permission.CAMERA.equals(permission) && cameraGranted)
                        || (Manifest.permission.RECORD_AUDIO.equals(permission) && microphoneGranted)) {
                    grantable.add(resource);
                }
            }
        }
        return grantable.toArray(new String[0]);
    }

    @Nullable
    private static String androidPermissionFor(@Nullable String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
            return Manifest.permission.CAMERA;
        }
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
            return Manifest.permission.RECORD_AUDIO;
        }
        return null;
    }
}
