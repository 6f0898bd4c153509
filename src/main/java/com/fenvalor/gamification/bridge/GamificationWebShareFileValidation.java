package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class GamificationWebShareFileValidation {
    private static final int[] PNG = {0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int[] JPEG = {0xFF, 0xD8, 0xFF};
    private static final int[] FTYP = {'f', 't', 'y', 'p'};
    private static final int[] WEBM = {0x1A, 0x45, 0xDF, 0xA3};

    private GamificationWebShareFileValidation() {
    }

    // Null when the file looks like what it claims; other types are left to the configuration.
    @Nullable
    public static String headerFailureReason(
            String mimeType,
            byte[] header,
            long actualSizeBytes,
            long expectedSizeBytes
    ) {
        if (expectedSizeBytes > 0 && actualSizeBytes != expectedSizeBytes) {
            return "size_mismatch";
        }
        if (header == null || header.length == 0) {
            return "empty_file";
        }
        boolean matches;
        if ("image/png".equals(mimeType)) {
            matches = hasBytes(header, 0, PNG);
        } else if ("image/jpeg".equals(mimeType)) {
            matches = hasBytes(header, 0, JPEG);
        } else if ("video/mp4".equals(mimeType) || "video/quicktime".equals(mimeType)) {
            matches = hasBytes(header, 4, FTYP);
        } else if ("video/webm".equals(mimeType)) {
            matches = hasBytes(header, 0, WEBM);
        } else {
            return null;
        }
        return matches ? null : "header_mismatch";
    }

    private static boolean hasBytes(byte[] data, int offset, int[] expected) {
        if (data.length < offset + expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if ((data[offset + i] & 0xFF) != expected[i]) {
                return false;
            }
        }
        return true;
    }
}
