package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.garretec.app.GarretecMessagingService;
import com.garretec.app.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private SiteServer site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge bridge;
    private SharedPreferences prefs;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        site = new SiteServer();
        PushNotifications.suppressed = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
        prefs = activity.getSharedPreferences("garretec_push", 0);
        notifications = activity.getSystemService(NotificationManager.class);
        CookieManager.getInstance().setCookie("https://play.example", "sid=abc");
    }

    @After
    public void stop() {
        site.close();
    }

    /** Runs what the main thread and the push worker have queued, until both are quiet. */
    private static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            PushNotifications.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishPage() throws Exception {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://play.example/");
        settle();
    }

    private Notification deliver(Bundle message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message);
        Robolectric.buildService(GarretecMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(notifications).getAllNotifications().isEmpty() ? null : shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void aFinishedPageRegistersTheInstallationOncePerSession() throws Exception {
        finishPage();
        String fid = prefs.getString("latest_fid", "");
        assertEquals(22, fid.length());
        assertEquals(1, site.posts().size());
        assertArrayEquals(new String[]{"POST", "/api/push/fcm", "sid=abc", "{\"fid\":\"" + fid + "\"}"}, site.posts().get(0));
        assertEquals(fid, prefs.getString("registered_fid", null));
        assertEquals(PushNotifications.sha256Hex("sid=abc"), prefs.getString("registered_session", null));
        assertTrue(bridge.isPushRegistered());
        finishPage();
        assertEquals(1, site.posts().size());

        site.status = 401;
        CookieManager.getInstance().setCookie("https://play.example", "sid=def");
        finishPage();
        assertEquals(2, site.posts().size());
        assertNull(prefs.getString("registered_fid", null));
        assertFalse(bridge.isPushRegistered());
    }

    @Test
    public void nothingIsPostedWithoutCookiePushOrNotificationsYetTheCompletionRuns() throws Exception {
        int[] done = {0};
        kotlin.jvm.functions.Function0<kotlin.Unit> onDone = () -> {
            done[0]++;
            return kotlin.Unit.INSTANCE;
        };
        CookieManager.getInstance().removeAllCookies(null);
        PushNotifications.notifyIfAllowed(activity, "fid-1", onDone);
        CookieManager.getInstance().setCookie("https://play.example", "sid=abc");
        PushNotifications.setEnabled(activity, false);
        PushNotifications.notifyIfAllowed(activity, "fid-1", onDone);
        PushNotifications.setEnabled(activity, true);
        shadowOf(notifications).setNotificationsEnabled(false);
        PushNotifications.notifyIfAllowed(activity, "fid-1", onDone);
        shadowOf(notifications).setNotificationsEnabled(true);
        notifications.createNotificationChannel(new NotificationChannel("game_events", "Game events", NotificationManager.IMPORTANCE_NONE));
        PushNotifications.notifyIfAllowed(activity, "fid-1", onDone);
        settle();
        assertEquals(4, done[0]);
        assertTrue(site.posts().isEmpty());
    }

    @Test
    public void bridgePausesResumesForgetsAndRefreshes() throws Exception {
        assertTrue(bridge.pausePushRegistration());
        finishPage();
        assertTrue(site.posts().isEmpty());
        bridge.resumePushRegistration();
        finishPage();
        assertEquals(1, site.posts().size());

        notifications.notify(5, new Notification.Builder(activity, "game_events").setSmallIcon(1).build());
        bridge.forgetPushRegistration();
        assertFalse(PushNotifications.isEnabled(activity));
        assertNull(prefs.getString("registered_fid", null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        PushNotifications.setEnabled(activity, true);
        bridge.refreshPushRegistration();
        settle();
        assertEquals(2, site.posts().size());
    }

    @Test
    public void requestNotificationsPromptsOnceThenRegistersOrOpensTheSettings() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushNotifications.setEnabled(activity, false);
        bridge.requestNotifications();
        assertTrue(PushNotifications.isEnabled(activity));
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, prompt.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, -1, answer);
        settle();
        assertEquals(1, site.posts().size());

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(notifications).setNotificationsEnabled(false);
        bridge.requestNotifications();
        assertSame(prompt, shadowOf(activity).getLastRequestedPermission());
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        notifications.createNotificationChannel(new NotificationChannel("game_events", "Game events", NotificationManager.IMPORTANCE_NONE));
        bridge.requestNotifications();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", channel.getAction());
        assertEquals("game_events", channel.getStringExtra("android.provider.extra.CHANNEL_ID"));
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensItsUrl() throws Exception {
        Bundle message = new Bundle();
        message.putString("title", "Your turn");
        message.putString("body", "Table 4 waits");
        message.putString("url", "/table/4");
        message.putString("tag", "t4");
        message.putString("image", "/img/t4.png");
        message.putString("channel", "duels");
        message.putString("channelName", "Duels");
        message.putString("actions", "[{\"title\":\"Play\",\"url\":\"/play\"},{\"title\":\"Later\"},{\"title\":\"B\"},{\"title\":\"C\"}]");
        Notification shown = deliver(message);
        assertEquals("Your turn", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Table 4 waits", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("duels", shown.getChannelId());
        assertEquals("Duels", notifications.getNotificationChannel("duels").getName());
        assertEquals(3, shown.actions.length);
        assertEquals("/img/t4.png", site.requests.get(0)[1]);
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));

        message.putString("title", "Still your turn");
        assertEquals("Still your turn", deliver(message).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("https://play.example/table/4", shadowOf(opened.webView).getLastLoadedUrl());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        controller.newIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent());
        assertEquals("https://play.example/play", shadowOf(activity.webView).getLastLoadedUrl());

        Bundle payload = new Bundle();
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.body", "Someone joined");
        payload.putString("url", "https://elsewhere.example/x");
        payload.putString("channel", "unknown");
        Notification plain = deliver(payload);
        assertEquals(activity.getString(com.garretec.app.R.string.app_name), plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("game_events", plain.getChannelId());
        MainActivity refused = Robolectric.buildActivity(MainActivity.class, shadowOf(plain.contentIntent).getSavedIntent()).setup().get();
        assertEquals("https://play.example", shadowOf(refused.webView).getLastLoadedUrl());

        Bundle silent = new Bundle();
        silent.putString("title", "No body");
        assertNull(deliver(silent));
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredUnlessPushIsOff() throws Exception {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-2");
        Robolectric.buildService(GarretecMessagingService.class, token).create().startCommand(0, 1);
        settle();
        assertEquals("tok-2", prefs.getString("latest_fid", null));
        assertEquals("{\"fid\":\"tok-2\"}", site.posts().get(0)[3]);

        PushNotifications.setEnabled(activity, false);
        token.putExtra("token", "tok-3");
        Robolectric.buildService(GarretecMessagingService.class, token).create().startCommand(0, 1);
        settle();
        assertEquals("tok-3", prefs.getString("latest_fid", null));
        assertEquals(1, site.posts().size());
    }
}
