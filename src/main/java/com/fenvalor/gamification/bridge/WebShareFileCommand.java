package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

/** Begin, finish and cancel of a chunked share or download upload. */
public final class WebShareFileCommand {
    private final String requestId;
    @Nullable
    private final String filename;
    @Nullable
    private final String mimeType;
    private final long sizeBytes;
    @Nullable
    private final String chooserTitle;

    public WebShareFileCommand(
            String requestId,
            @Nullable String filename,
            @Nullable String mimeType,
            long sizeBytes,
            @Nullable String chooserTitle
    ) {
        this.requestId = requestId;
        this.filename = filename;
        this.mimeType = mimeType;
        this.sizeBytes = sizeBytes;
        this.chooserTitle = chooserTitle;
    }

    public String getRequestId() {
        return requestId;
    }

    @Nullable
    public String getFilename() {
        return filename;
    }

    @Nullable
    public String getMimeType() {
        return mimeType;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    @Nullable
    public String getChooserTitle() {
        return chooserTitle;
    }

    public String getNormalizedMimeType() {
        return GamificationWebShareFileContract.normalizeMimeType(mimeType);
    }

    public String getSanitizedFilename() {
        return GamificationWebShareFileContract.sanitizeFilename(
                filename,
                requestId,
                getNormalizedMimeType()
        );
    }
}
