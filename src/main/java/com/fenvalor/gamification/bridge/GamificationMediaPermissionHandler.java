package com.fenvalor.gamification.bridge;

import org.json.JSONObject;

public interface GamificationMediaPermissionHandler {
    /** Returns the payload the bridge emits to the page. */
    JSONObject onCheckMediaPermissions(GamificationMediaPermissionCommand command);

    JSONObject onRequestMediaPermissions(GamificationMediaPermissionCommand command);
}
