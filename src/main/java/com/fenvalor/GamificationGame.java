package com.fenvalor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/** One game as the game API describes it. */
public final class GamificationGame {
    @Nullable
    private final String templateUrl;
    private final boolean showCloseButton;

    private GamificationGame(@Nullable String templateUrl, boolean showCloseButton) {
        this.templateUrl = templateUrl;
        this.showCloseButton = showCloseButton;
    }

    @NonNull
    static GamificationGame fromJson(@NonNull JSONObject json) {
        // isNull covers both a missing key and JSON null (optString would give "null" for the latter)
        String url = json.isNull("templateUrl") ? null : json.optString("templateUrl");
        return new GamificationGame(url, json.optBoolean("showCloseButton", true));
    }

    public boolean shouldShowCloseButton() {
        return showCloseButton;
    }

    @Nullable
    public String getTemplateUrl() {
        return templateUrl;
    }
}
