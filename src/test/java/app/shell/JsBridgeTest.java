package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.garretec.app.MainActivity;
import com.garretec.app.VoiceCallService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface(MainActivity.BRIDGE_NAME);
    }

    private void installedBy(String installer) {
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), installer, installer);
    }

    @Test
    public void appInfoDescribesTheAppAndItsInstaller() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        installedBy("com.farsitel.bazaar");
        JSONObject info = new JSONObject(bridge.appInfo());
        assertEquals("1.0.4", info.getString("versionName"));
        assertEquals(5, info.getInt("versionCode"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
        assertEquals("bazaar", info.getString("installer"));
        assertEquals("120.0", info.getString("webView"));
        installedBy("ir.mservices.market");
        assertEquals("myket", bridge.installerStore());
        installedBy("com.android.vending");
        assertEquals("", bridge.installerStore());
        assertTrue(bridge.isNativeApp());
        assertTrue(bridge.notificationsAvailable());

        assertEquals("", bridge.getFirebaseInstallationId());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://play.example/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(22, bridge.getFirebaseInstallationId().length());
    }

    @Test
    public void shareOpensAChooserWithTheTextAndUrl() {
        bridge.share("{\"text\":\"Join my table\",\"url\":\"https://play.example/t/9\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join my table\nhttps://play.example/t/9", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storeReviewOpensTheNamedStoreElseTheInstallers() {
        bridge.openStoreReview("{\"store\":\"myket\"}");
        Intent myket = shadowOf(activity).getNextStartedActivity();
        assertEquals("ir.mservices.market", myket.getPackage());
        assertEquals("myket://comment?id=com.garretec.app", myket.getDataString());

        installedBy("com.farsitel.bazaar");
        bridge.openStoreReview("{}");
        Intent bazaar = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.farsitel.bazaar", bazaar.getPackage());
        assertEquals("bazaar://details?id=com.garretec.app", bazaar.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openStoreReview("{\"store\":\"bazaar\"}");
        installedBy("com.android.vending");
        bridge.openStoreReview("{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gameFullscreenHidesTheBarsAndLocksTheOrientationUntilTheNextPage() {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        bridge.setGameFullscreen(true, "landscape");
        assertTrue(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        bridge.setGameFullscreen(false, "landscape");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getWindow().getDecorView().getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        bridge.setGameFullscreen(true, "portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://play.example/", null);
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void textZoomIsClampedToFiftyToTwoHundred() {
        bridge.setTextZoom(10);
        assertEquals(50, activity.webView.getSettings().getTextZoom());
        bridge.setTextZoom(500);
        assertEquals(200, activity.webView.getSettings().getTextZoom());
    }

    @Test
    public void voiceServiceRunsInTheForegroundWhileVoiceIsActive() {
        ShadowApplication app = shadowOf(activity.getApplication());
        bridge.setVoiceActive(true);
        Intent started = app.getNextStartedService();
        assertEquals(VoiceCallService.class.getName(), started.getComponent().getClassName());

        ServiceController<VoiceCallService> service = Robolectric.buildService(VoiceCallService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(7301, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("voice_call", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        bridge.setVoiceActive(false);
        assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://play.example/", null);
        assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
        service.get().onTaskRemoved(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
