/*
 * Builds the close-game status message sent back to the page. The status string is passed through
 * as given, and a null request id becomes an empty string so the requestId key is still written.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationCloseGamePayloadFactory {
    private GamificationCloseGamePayloadFactory() {
    }

    public static JSONObject createStatus(String status, String requestId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_CLOSE_GAME_STATUS");
        payload.put("status", status);
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }
}
