/*
 * Builds the two speech-recognition messages for the page, a status update and a transcript
 * result, each echoing the request id ('' when null).
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationSpeechPayloadFactory {
    private GamificationSpeechPayloadFactory() {
    }

    public static JSONObject createState(String status, String requestId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_SPEECH_RECOGNITION_STATUS");
        payload.put("status", status);
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }

    public static JSONObject createResult(
            String requestId,
            String transcript,
            boolean isFinal,
            float confidence
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_SPEECH_RECOGNITION_RESULT");
        payload.put("requestId", requestId == null ? "" : requestId);
        // A null transcript becomes '', so the page always receives a string.
        payload.put("transcript", transcript == null ? "" : transcript);
        payload.put("isFinal", isFinal);
        // The float widens to double; put throws JSONException for NaN or infinity, which is why
        // createResult declares it.
        payload.put("confidence", confidence);
        return payload;
    }
}
