/*
 * Keeps the app in the foreground with the microphone service type and an ongoing notification.
 * onStartCommand builds the notification through createNotification, promotes the service to the
 * foreground under id 7301, and stops the service if that promotion throws. The service is not
 * recreated after being killed, cannot be bound, and stops when its task is removed.
 */
package com.garretec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import channels.NotificationChannelUtils;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

public final class VoiceCallService extends Service {

    public static final int defaultFlags;

    static {
        defaultFlags = 0;
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        int sdkInt = Build.VERSION.SDK_INT;
        // Microphone foreground service type, available from API 30
        int serviceType;
        if (sdkInt >= 30) {
            serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        } else {
            serviceType = 0;
        }
        Object result;
        try {
            Notification notification = createNotification();
            if (sdkInt >= 34) {
                // 7301 is the notification id and also the PendingIntent request code in
                // createNotification.
                startForeground(7301, notification, serviceType);
            } else if (sdkInt >= 29) {
                startForeground(7301, notification, serviceType);
            } else {
                startForeground(7301, notification);
            }
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }
        // A thrown foreground start stops the service instead of letting the exception escape
        // onStartCommand.
        if (result instanceof Result.Failure) {
            stopSelf();
        }
        // With START_NOT_STICKY, a service killed by the system is not recreated until it is
        // started again.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away ends the service and removes its foreground notification.
        stopSelf();
    }

    public final Notification createNotification() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
            // On API 26+ the voice channel must exist before the notification is built on it.
            NotificationChannelUtils.prepare();
            NotificationChannel createVoiceChannel = NotificationChannelUtils.createVoiceChannel(getString(R.string.voice_channel_name));
            notificationManager.createNotificationChannel(createVoiceChannel);
        }
        Intent addFlags = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+; FLAG_UPDATE_CURRENT refreshes
        // an existing one with the same request code.
        PendingIntent activity = PendingIntent.getActivity(this, 7301, addFlags, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return (sdkInt >= 26 ? NotificationChannelUtils.voiceBuilder(this) : new Notification.Builder(this)).setSmallIcon(R.drawable.ic_notification).setColor(getColor(R.color.notification_accent)).setContentTitle(getString(R.string.voice_notification_title)).setContentText(getString(R.string.voice_notification_text)).setContentIntent(activity).setOngoing(true).build();
    }
}
