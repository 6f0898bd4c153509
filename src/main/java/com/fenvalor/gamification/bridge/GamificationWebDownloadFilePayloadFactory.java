/*
 * Builds the download status message for the page. Only type, status and requestId are always
 * present; the file details and the reason appear only when the caller passes them.
 */
package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationWebDownloadFilePayloadFactory {
    private GamificationWebDownloadFilePayloadFactory() {
    }

    public static JSONObject createStatus(
            String status,
            @Nullable String requestId,
            @Nullable String filename,
            @Nullable String mimeType,
            @Nullable Long sizeBytes,
            @Nullable Long expectedSizeBytes,
            @Nullable String reason
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_DOWNLOAD_FILE_STATUS");
        payload.put("status", status);
        payload.put("requestId", requestId == null ? "" : requestId);
        // putOpt leaves out null values
        payload.putOpt("filename", filename);
        payload.putOpt("mimeType", mimeType);
        // The sizes are boxed Longs, so an unknown size can be left out instead of being sent as
        // 0.
        payload.putOpt("sizeBytes", sizeBytes);
        payload.putOpt("expectedSizeBytes", expectedSizeBytes);
        payload.putOpt("reason", reason);
        return payload;
    }
}
