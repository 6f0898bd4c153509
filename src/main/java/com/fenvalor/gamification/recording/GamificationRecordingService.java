package com.fenvalor.gamification.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.fenvalor.FenvalorSdk;
import com.fenvalor.R;

/** Foreground service (type mediaProjection) that must run while the screen is captured. */
public final class GamificationRecordingService extends Service {
    static final String ACTION_START = "com.fenvalor.gamification.recording.START";
    static final String ACTION_STOP = "com.fenvalor.gamification.recording.STOP";
    private static final String CHANNEL_ID = "fenvalor_recording";
    private static final int NOTIFICATION_ID = 7301;

    private static volatile boolean foregroundActive;

    public static boolean isForegroundMediaProjectionActive() {
        return foregroundActive;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            try {
                startInForeground();
                foregroundActive = true;
            } catch (RuntimeException exception) {
                FenvalorSdk.logger.debug("GAMIFICATION recording service start error: %s", exception.getMessage());
                stopSelf();
            }
        } else if (ACTION_STOP.equals(action)) {
            foregroundActive = false;
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.fenvalor_recording_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(getString(R.string.fenvalor_recording_notification_title))
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public void onDestroy() {
        foregroundActive = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
