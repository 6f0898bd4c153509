package com.fenvalor.gamification.recording;

import java.io.File;

/** Names recording files under filesDir/fenvalor/recordings (the FileProvider's files-path). */
public final class RecordingOutputFactory {
    private final File directory;

    public RecordingOutputFactory(File filesDir) {
        this.directory = new File(filesDir, "fenvalor/recordings");
    }

    File createOutputFile(String recordingId) {
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        return new File(directory, "fenvalor-recording-" + recordingId + ".mp4");
    }
}
