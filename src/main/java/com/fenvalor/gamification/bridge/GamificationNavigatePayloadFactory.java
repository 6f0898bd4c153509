/*
 * Builds the navigate status message for the page, echoing the request's id and deeplink. A null
 * id or deeplink becomes '', so both keys are written, while the reason key appears only when a
 * reason is given.
 */
package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationNavigatePayloadFactory {
    private GamificationNavigatePayloadFactory() {
    }

    public static JSONObject createStatus(
            String status,
            String requestId,
            String deeplink,
            @Nullable String reason
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_NAVIGATE_STATUS");
        payload.put("status", status);
        payload.put("requestId", requestId == null ? "" : requestId);
        payload.put("deeplink", deeplink == null ? "" : deeplink);
        if (reason != null) {
            payload.put("reason", reason);
        }
        return payload;
    }
}
