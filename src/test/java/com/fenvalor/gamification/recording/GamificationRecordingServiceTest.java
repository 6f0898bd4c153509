package com.fenvalor.gamification.recording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class GamificationRecordingServiceTest {
    @Test
    public void startThenStop() {
        ServiceController<GamificationRecordingService> c = Robolectric.buildService(
                GamificationRecordingService.class, new Intent(GamificationRecordingService.ACTION_START))
                .create().startCommand(0, 1);
        ShadowService s = shadowOf(c.get());
        assertTrue(s.getLastForegroundNotification() != null && !s.isForegroundStopped());
        assertTrue(GamificationRecordingService.isForegroundMediaProjectionActive());
        c.withIntent(new Intent(GamificationRecordingService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
        assertFalse(GamificationRecordingService.isForegroundMediaProjectionActive());
    }
}
