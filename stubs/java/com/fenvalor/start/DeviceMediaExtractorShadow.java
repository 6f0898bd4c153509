// Device stand-in for the media framework's extractor: Robolectric's ShadowMediaExtractor has only the
// tracks registered for a path. This one, registered in robolectric.properties, registers what the
// device's extractor finds in the file's bytes: the tracks that the device's muxer (DeviceMediaMuxerShadow)
// wrote to it; else one audio/opus track for a WebM file (EBML header), or one video track for the
// recorder's MP4 (ftyp box); each track's data is the bytes it holds.
package com.fenvalor.start;

import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractorShadow extends ShadowMediaExtractor {

    private static final byte[] EBML = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};
    private static final AtomicInteger READS = new AtomicInteger();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        File file = new File(path);
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + path, e);
        }
        // each read gets its own source: the file may have been written again since an earlier read
        String source = path + "#" + READS.incrementAndGet();
        List<DeviceMediaMuxerShadow.Track> written = DeviceMediaMuxerShadow.WRITTEN.get(file.getAbsolutePath());
        if (written != null) {
            for (DeviceMediaMuxerShadow.Track track : written) {
                addTrack(toDataSource(source), track.format, track.bytes.toByteArray());
            }
        } else if (bytes.length >= EBML.length && Arrays.equals(Arrays.copyOf(bytes, EBML.length), EBML)) {
            addTrack(toDataSource(source), format("audio/opus"), bytes);
        } else if (bytes.length >= 8 && new String(bytes, 4, 4, StandardCharsets.US_ASCII).equals("ftyp")) {
            addTrack(toDataSource(source), format(MediaFormat.MIMETYPE_VIDEO_AVC), bytes);
        }
        super.setDataSource(source);
    }

    private static MediaFormat format(String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        return format;
    }
}
