package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class WebAudioRecordingCommand {
    private final String requestId;
    @Nullable
    private final String base64Data;
    @Nullable
    private final String filename;
    private final long startOffsetMs;

    public WebAudioRecordingCommand(
            String requestId,
            @Nullable String base64Data,
            @Nullable String filename,
            long startOffsetMs
    ) {
        this.requestId = requestId;
        this.base64Data = base64Data;
        this.filename = filename;
        this.startOffsetMs = startOffsetMs;
    }

    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getBase64Data() {
        return base64Data;
    }

    @Nullable
    public String getFilename() {
        return filename;
    }

    public long getStartOffsetMs() {
        return startOffsetMs;
    }
}
