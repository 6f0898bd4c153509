package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class GamificationWebDownloadFileConfiguration {
    private GamificationWebDownloadFileConfiguration() {
    }

    // "image" or "video" for the types the gallery takes, else null (unsupported_media_type).
    @Nullable
    public static String photoLibraryAssetKind(@Nullable String mimeType) {
        if ("image/png".equals(mimeType) || "image/jpeg".equals(mimeType)) {
            return "image";
        }
        if ("video/mp4".equals(mimeType) || "video/quicktime".equals(mimeType)) {
            return "video";
        }
        return null;
    }
}
