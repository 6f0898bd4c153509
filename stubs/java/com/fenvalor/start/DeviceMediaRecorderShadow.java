// Device stand-in: Robolectric's ShadowMediaRecorder records nothing; this one, registered in
// robolectric.properties, writes the file that the device's encoder would leave at stop (an MP4
// holding just its ftyp box), so that the recording can be shared.
package com.fenvalor.start;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(MediaRecorder.class)
public class DeviceMediaRecorderShadow extends ShadowMediaRecorder {

    private static final byte[] FTYP_BOX = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0};

    private File outputFile;

    @Implementation
    protected void setOutputFile(File file) {
        outputFile = file;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            Files.write(outputFile.toPath(), FTYP_BOX);
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        }
    }
}
