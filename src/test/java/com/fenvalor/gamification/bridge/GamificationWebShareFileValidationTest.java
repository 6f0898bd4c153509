/*
 * Checks the share-file helpers: matching a file's leading bytes and sizes against its declared
 * MIME type, the photo-library kind of a type, MIME normalization and filename sanitizing.
 */
package com.fenvalor.gamification.bridge;

import static com.fenvalor.gamification.bridge.GamificationWebDownloadFileConfiguration.photoLibraryAssetKind;
import static com.fenvalor.gamification.bridge.GamificationWebShareFileContract.*;
import static com.fenvalor.gamification.bridge.GamificationWebShareFileValidation.headerFailureReason;
import static org.junit.Assert.*;

import org.junit.Test;

public class GamificationWebShareFileValidationTest {
    /**
     * Header prefixes used as good and bad samples; the MP4 prefix serves for both video/mp4 and
     * video/quicktime.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0};
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    private static final byte[] WEBM = {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3};

    @Test
    public void checksHeader() {
        String[] types = {"image/png", "image/jpeg", "video/mp4", "video/quicktime", "video/webm"};
        byte[][] good = {PNG, JPEG, MP4, MP4, WEBM};
        // Each bad sample is another type's header, except for quicktime, where the MP4 prefix is
        // cut to six bytes so it ends before the full box tag.
        byte[][] bad = {JPEG, PNG, WEBM, new byte[]{0, 0, 0, 24, 'f', 't'}, MP4};
        for (int i = 0; i < types.length; i++) {
            // The two counts agree here, so only the header decides between null and
            // header_mismatch.
            assertNull(types[i], headerFailureReason(types[i], good[i], 8, 8));
            assertEquals(types[i], "header_mismatch", headerFailureReason(types[i], bad[i], 8, 8));
        }
        // A valid PNG header still fails when the two counts differ (7 against 8).
        assertEquals("size_mismatch", headerFailureReason("image/png", PNG, 7, 8));
        assertEquals("empty_file", headerFailureReason("image/png", new byte[0], 0, 0));
    }

    @Test
    public void assetKind() {
        assertEquals("image", photoLibraryAssetKind("image/jpeg"));
        assertEquals("video", photoLibraryAssetKind("video/quicktime"));
        // Only some types get a kind: webm is a video type but gets none, and gif is an image type
        // but gets none.
        assertNull(photoLibraryAssetKind("video/webm"));
        assertNull(photoLibraryAssetKind("image/gif"));
    }

    @Test
    public void contract() {
        // Normalization trims, lowercases and drops everything from ';' on; a blank value becomes
        // application/octet-stream.
        assertEquals("video/mp4", normalizeMimeType(" Video/MP4; codecs=avc1"));
        assertEquals("application/octet-stream", normalizeMimeType(" "));
        // Leading dots are removed and the slash and space become underscores; an empty name falls
        // back to a prefix, the request id and an extension taken from the MIME type, .mov for
        // quicktime.
        assertEquals("a_b_c.png", sanitizeFilename("..a/b c.png", "r", "image/png"));
        assertEquals("fenvalor-share-r.mov", sanitizeFilename("", "r", "video/quicktime"));
    }
}
