package com.fenvalor.gamification.recording;

import androidx.annotation.Nullable;

import java.util.UUID;

/** Hands out one output per recording session and keeps the last finished recording. */
public final class RecordingSessionStore {
    private final RecordingOutputFactory outputFactory;
    @Nullable
    private volatile RecordingMetadata lastRecording;

    public RecordingSessionStore(RecordingOutputFactory outputFactory) {
        this.outputFactory = outputFactory;
    }

    RecordingMetadata newSession() {
        String recordingId = UUID.randomUUID().toString();
        return new RecordingMetadata(recordingId, outputFactory.createOutputFile(recordingId));
    }

    @Nullable
    RecordingMetadata getLastRecording() {
        return lastRecording;
    }

    void replaceLastRecording(@Nullable RecordingMetadata metadata) {
        lastRecording = metadata;
    }
}
