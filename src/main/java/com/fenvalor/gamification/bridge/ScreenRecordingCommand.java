package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class ScreenRecordingCommand {
    private final String requestId;
    @Nullable
    private final String title;

    public ScreenRecordingCommand(ScreenRecordingAction action, String requestId, @Nullable String title) {
        this.requestId = requestId;
        this.title = title;
    }

    public String getRequestId() {
        return requestId;
    }

    /** Share chooser title the page may give. */
    @Nullable
    public String getTitle() {
        return title;
    }
}
