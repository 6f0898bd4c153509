/*
 * Builds the FENVALOR_SDK_DATA message that hands the page its uid, token, portal and props ids,
 * source URL and capabilities object.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationSdkDataPayloadFactory {
    private GamificationSdkDataPayloadFactory() {
    }

    public static JSONObject create(
            String uid,
            String token,
            String portalId,
            String propsId,
            String sourceUrl,
            JSONObject capabilities
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", "FENVALOR_SDK_DATA");
        // Keys stay present; an unset value reaches the page as null.
        payload.put("uid", orNull(uid));
        payload.put("token", orNull(token));
        payload.put("portalId", orNull(portalId));
        payload.put("propsId", orNull(propsId));
        payload.put("sourceUrl", orNull(sourceUrl));
        // A null capabilities becomes an empty object, so the page can read fields from it without
        // a null check.
        payload.put("capabilities", capabilities == null ? new JSONObject() : capabilities);
        return payload;
    }

    /**
     * JSONObject.put with a null value removes the key, so JSON null is used instead to keep the
     * key in place.
     */
    private static Object orNull(String value) {
        return value == null ? JSONObject.NULL : value;
    }
}
