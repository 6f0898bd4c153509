/*
 * Builds the three media-permission messages for the page, all through create. Two are replies: a
 * check result and a request result, both carrying a requestId. The third is a change notice with
 * no requestId key. Each carries the camera and microphone states as lower-case enum names; only
 * the request result adds a status. Unlike the other factories here, errors from put are
 * swallowed, so callers get a JSONObject without handling a checked exception.
 */
package com.fenvalor.gamification.bridge;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public final class GamificationMediaPermissionPayloadFactory {
    private GamificationMediaPermissionPayloadFactory() {
    }

    public static JSONObject createCheckResult(
            String requestId,
            GamificationMediaPermissions permissions
    ) {
        return create("FENVALOR_MEDIA_PERMISSIONS_STATUS", true, requestId, null, permissions);
    }

    public static JSONObject createResult(
            String requestId,
            GamificationMediaPermissionRequestStatus status,
            GamificationMediaPermissions permissions
    ) {
        return create("FENVALOR_MEDIA_PERMISSIONS_RESULT", true, requestId, status, permissions);
    }

    public static JSONObject createChanged(GamificationMediaPermissions permissions) {
        return create("FENVALOR_MEDIA_PERMISSIONS_CHANGED", false, null, null, permissions);
    }

    private static JSONObject create(
            String type,
            boolean withRequestId,
            @Nullable String requestId,
            @Nullable GamificationMediaPermissionRequestStatus status,
            GamificationMediaPermissions permissions
    ) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            // The withRequestId flag, not a null check, decides whether the key is written, so a
            // reply with a null id still gets requestId ''.
            if (withRequestId) {
                payload.put("requestId", requestId == null ? "" : requestId);
            }
            if (status != null) {
                // For example, OPENED_SETTINGS becomes 'opened_settings'.
                payload.put("status", lowerCase(status));
            }
            // permissions must not be null, because its getters are called without a check.
            payload.put("camera", lowerCase(permissions.getCamera()));
            payload.put("microphone", lowerCase(permissions.getMicrophone()));
        } catch (JSONException ignored) {
            // put only throws for a null key or a non-finite number; neither occurs here
        }
        return payload;
    }

    /**
     * Locale.US keeps the lower-casing independent of the device language (the Turkish dotted I,
     * for example). A null state becomes JSON null, so the key is still present.
     */
    private static Object lowerCase(@Nullable Enum<?> value) {
        return value == null ? JSONObject.NULL : value.name().toLowerCase(Locale.US);
    }
}
