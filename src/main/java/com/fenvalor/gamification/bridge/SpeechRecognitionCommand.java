package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class SpeechRecognitionCommand {
    private final String requestId;
    @Nullable
    private final String locale;
    private final boolean partialResults;

    public SpeechRecognitionCommand(String requestId, @Nullable String locale, boolean partialResults) {
        this.requestId = requestId;
        this.locale = locale;
        this.partialResults = partialResults;
    }

    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getLocale() {
        return locale;
    }

    public boolean isPartialResults() {
        return partialResults;
    }
}
