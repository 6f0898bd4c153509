/*
 * Treats a null, empty or whitespace-only source URL as absent. normalize maps null to an empty
 * string and trims everything else; hasValue is true only when something remains after trimming.
 */
package com.fenvalor.gamification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class GamificationSourceUrl {
    private GamificationSourceUrl() {
    }

    @NonNull
    public static String normalize(@Nullable String sourceUrl) {
        return sourceUrl == null ? "" : sourceUrl.trim();
    }

    public static boolean hasValue(@Nullable String sourceUrl) {
        return !normalize(sourceUrl).isEmpty();
    }
}
