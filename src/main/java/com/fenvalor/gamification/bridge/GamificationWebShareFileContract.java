/*
 * Normalizes what the page sends about a shared file. normalizeMimeType reduces a MIME type to its
 * lower-case base type. sanitizeFilename turns a page-supplied name into a plain file name,
 * building one from the request id and an extension derived from the MIME type when none is
 * usable.
 */
package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

import java.util.Locale;

public final class GamificationWebShareFileContract {
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private GamificationWebShareFileContract() {
    }

    public static String normalizeMimeType(@Nullable String mimeType) {
        if (isBlank(mimeType)) {
            return DEFAULT_MIME_TYPE;
        }
        String normalized = mimeType.trim().toLowerCase(Locale.US);
        int parameters = normalized.indexOf(';');
        // Parameters after ';' are dropped, so ' Video/MP4; codecs=avc1 ' becomes 'video/mp4'. A
        // value that is only parameters, such as ';x', falls back to the default.
        if (parameters >= 0) {
            normalized = normalized.substring(0, parameters).trim();
        }
        return normalized.isEmpty() ? DEFAULT_MIME_TYPE : normalized;
    }

    public static String sanitizeFilename(
            @Nullable String raw,
            String requestId,
            String mimeType
    ) {
        String filename = raw;
        if (isBlank(filename)) {
            // For example, request id '7' with type 'image/png' gives 'fenvalor-share-7.png'.
            filename = "fenvalor-share-" + requestId + "."
                    + getDefaultShareFileExtension(mimeType);
        }
        // Every character other than letters, digits, dot, underscore and hyphen becomes '_', so
        // no path separator survives; '../a b.png' becomes '.._a_b.png'.
        filename = filename.replaceAll("[^A-Za-z0-9._-]", "_");
        // Leading dots are stripped, so '.._a_b.png' ends as '_a_b.png', and a name made only of
        // dots ends empty and gets the fallback below.
        while (filename.startsWith(".")) {
            filename = filename.substring(1);
        }
        if (filename.isEmpty()) {
            filename = "fenvalor-share." + getDefaultShareFileExtension(mimeType);
        }
        // The cut keeps the first 120 characters, so a long name loses its extension.
        if (filename.length() > 120) {
            filename = filename.substring(0, 120);
        }
        return filename;
    }

    /**
     * Checks substrings in order, so 'video/mp4' gives mp4 and 'image/jpg' gives jpg. Null or
     * unmatched types get bin.
     */
    private static String getDefaultShareFileExtension(String mimeType) {
        if (mimeType == null) {
            return "bin";
        }
        if (mimeType.contains("mp4")) {
            return "mp4";
        }
        if (mimeType.contains("quicktime")) {
            return "mov";
        }
        if (mimeType.contains("webm")) {
            return "webm";
        }
        if (mimeType.contains("png")) {
            return "png";
        }
        if (mimeType.contains("jpeg") || mimeType.contains("jpg")) {
            return "jpg";
        }
        return "bin";
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }
}
