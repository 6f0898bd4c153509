package com.fenvalor.gamification.bridge;

public enum ScreenRecordingAction {
    START,
    STOP,
    SHARE,
    INFO
}
