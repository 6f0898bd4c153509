/*
 * The state of one media permission, camera or microphone, sent to the page as its lower-case
 * name.
 */
package com.fenvalor.gamification.bridge;

public enum GamificationMediaPermissionState {
    GRANTED,
    DENIED,
    NOT_DETERMINED,
    UNAVAILABLE
}
