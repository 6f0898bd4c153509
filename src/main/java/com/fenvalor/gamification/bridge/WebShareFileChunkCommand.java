package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

public final class WebShareFileChunkCommand {
    private final String requestId;
    private final int chunkIndex;
    @Nullable
    private final String base64Data;

    public WebShareFileChunkCommand(String requestId, int chunkIndex, @Nullable String base64Data) {
        this.requestId = requestId;
        this.chunkIndex = chunkIndex;
        this.base64Data = base64Data;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    @Nullable
    public String getBase64Data() {
        return base64Data;
    }
}
