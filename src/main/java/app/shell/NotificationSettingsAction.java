package app.shell;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import channels.NotificationChannelUtils;

import com.garretec.app.MainActivity;

/**
 * Kind 0 turns push on and leads the user toward allowing notifications; any other kind only
 * registers for push again.
 */
public final class NotificationSettingsAction implements Runnable {
    public final int kind;
    public final JsBridge holder;

    public NotificationSettingsAction(JsBridge jsBridge, int kind) {
        this.kind = kind;
        this.holder = jsBridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.holder.activity;
                // The enabled flag is stored before any prompt, so push counts as on even if the
                // user then declines.
                PushNotifications.setEnabled(mainActivity, true);
                if (mainActivity.shouldRequestNotificationPermission()) {
                    // The flag is saved before the prompt launches, so it is set even if the
                    // prompt is dismissed.
                    mainActivity.getPreferences(0).edit().putBoolean("notification_permission_requested", true).apply();
                    mainActivity.permissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
                } else {
                    mainActivity.registerForPushNotifications();
                    // On API 26+ with notifications off, this branch always returns, so the check
                    // below is reached only on older versions or when notifications are already
                    // on.
                    if (!mainActivity.areNotificationsEnabled() && Build.VERSION.SDK_INT >= 26) {
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", mainActivity.getPackageName());
                        NotificationChannel channel = NotificationChannelUtils.getDefaultChannel(mainActivity.getSystemService(NotificationManager.class));
                        if (channel != null && channel.getImportance() == 0) {
                            // The channel itself is muted, so open its own settings page
                            intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.CHANNEL_ID", "game_events");
                        }
                        try {
                            mainActivity.startActivity(intent);
                            return;
                        } catch (Throwable e) {
                            // The settings screen may be unavailable; nothing else to do
                            return;
                        }
                    }
                    // On pre-26 devices the app details page is the only place opened.
                    if (!mainActivity.areNotificationsEnabled()) {
                        try {
                            mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + mainActivity.getPackageName())));
                            return;
                        } catch (Throwable e) {
                            // The settings screen may be unavailable; nothing else to do
                            return;
                        }
                    }
                }
                return;
            default:
                this.holder.activity.registerForPushNotifications();
                return;
        }
    }
}
