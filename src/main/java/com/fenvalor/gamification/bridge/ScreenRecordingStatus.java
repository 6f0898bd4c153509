package com.fenvalor.gamification.bridge;

public enum ScreenRecordingStatus {
    STARTED,
    STOPPED,
    PERMISSION_DENIED,
    CONSENT_DENIED,
    ALREADY_RECORDING,
    NOT_RECORDING,
    NO_RECORDING,
    SHARE_OPENED,
    UNSUPPORTED_API,
    ERROR
}
