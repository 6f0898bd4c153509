package com.fenvalor.gamification.recording;

import java.io.File;

public final class RecordingMetadata {
    private final String recordingId;
    private final File outputFile;

    public RecordingMetadata(String recordingId, File outputFile) {
        this.recordingId = recordingId;
        this.outputFile = outputFile;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public File getOutputFile() {
        return outputFile;
    }
}
