// Device stand-in for the media framework's muxer: Robolectric's ShadowMediaMuxer writes the samples'
// bytes into the file with no container. This one, registered in robolectric.properties, also keeps for
// each file it wrote the tracks added to it and the bytes written to each, which is what the device's
// extractor (DeviceMediaExtractorShadow) reads back from that file.
package com.fenvalor.start;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(MediaMuxer.class)
public class DeviceMediaMuxerShadow extends ShadowMediaMuxer {

    /** The tracks of each file the muxer wrote, by absolute path. */
    static final Map<String, List<Track>> WRITTEN = new ConcurrentHashMap<>();
    private static final Map<Long, List<Track>> OPEN = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        List<Track> tracks = new CopyOnWriteArrayList<>();
        WRITTEN.put(new File(path).getAbsolutePath(), tracks);
        OPEN.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), tracks);
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        Map<String, Object> format = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            format.put(keys[i], values[i]);
        }
        OPEN.get(nativeObject).add(new Track(ReflectionHelpers.callConstructor(MediaFormat.class,
                ClassParameter.from(Map.class, format))));
        return ShadowMediaMuxer.nativeAddTrack(nativeObject, keys, values);
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer byteBuf,
                                                int offset, int size, long presentationTimeUs, int flags) {
        // the sample is the size bytes at offset, as a device's muxer reads it
        byte[] sample = new byte[size];
        byteBuf.duplicate().position(offset).get(sample);
        ShadowMediaMuxer.nativeWriteSampleData(nativeObject, trackIndex, byteBuf, offset, size, presentationTimeUs,
                flags);
        OPEN.get(nativeObject).get(trackIndex).bytes.write(sample, 0, size);
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        ShadowMediaMuxer.nativeStop(nativeObject);
        OPEN.remove(nativeObject);
    }

    /** One track of a written file: its format and the bytes written to it. */
    static final class Track {
        final MediaFormat format;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Track(MediaFormat format) {
            this.format = format;
        }
    }
}
