/*
 * Builds the screen-recording status message, naming the action and the status by their lower-case
 * enum names; for example, the SHARE action is sent as 'share'.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class GamificationStatusPayloadFactory {
    private GamificationStatusPayloadFactory() {
    }

    public static JSONObject create(
            ScreenRecordingAction action,
            ScreenRecordingStatus status,
            String requestId
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_RECORDING_STATUS");
        // Locale.ROOT keeps the lower-casing independent of the device language.
        payload.put("action", action.name().toLowerCase(Locale.ROOT));
        payload.put("status", status.name().toLowerCase(Locale.ROOT));
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }
}
