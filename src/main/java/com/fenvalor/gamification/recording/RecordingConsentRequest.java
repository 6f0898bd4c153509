package com.fenvalor.gamification.recording;

import android.content.Intent;

import androidx.annotation.Nullable;

/** The screen capture consent: the result code and data of the capture intent. */
public final class RecordingConsentRequest {
    private final int resultCode;
    @Nullable
    private final Intent data;

    public RecordingConsentRequest(int resultCode, @Nullable Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Nullable
    public Intent getData() {
        return data;
    }
}
