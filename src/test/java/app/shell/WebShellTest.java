package app.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garretec.app.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private MainActivity activity;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void fail(String url, boolean mainFrame) {
        client.onReceivedError(activity.webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "unreachable"; }
        });
    }

    private SplashView splash() {
        ViewGroup root = (ViewGroup) activity.webView.getParent();
        View top = root.getChildAt(root.getChildCount() - 1);
        return top instanceof SplashView ? (SplashView) top : null;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String loaded() {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void splashCoversThePageUntilItFinishesThenFadesAndGoes() {
        SplashView splash = splash();
        idle(5000);
        assertNotNull(splash());
        client.onPageFinished(activity.webView, "https://play.example/");
        assertNotNull(splash());
        idle(1000);
        assertNull(splash());
        assertEquals(0f, splash.getAlpha(), 0f);
    }

    @Test
    public void progressBarFollowsTheLoadAndHidesAtTheEnd() {
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void knownOriginsStayInTheWebViewAndOtherLinksGoToApps() {
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://eu.play.example/lobby", true)));
        assertNull(shadow.getNextStartedActivity());
        for (String url : new String[]{"https://other.example/x", "tel:+15550100", "mailto:help@play.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                request("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end", true)));
        Intent parsed = shadow.getNextStartedActivity();
        assertEquals("org.example.scanner", parsed.getPackage());
        assertEquals("zxing://scan/", parsed.getDataString());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+15550100", true)));
    }

    @Test
    public void pageStartedOnAnUnknownOriginStopsLoading() {
        boolean[] stopped = {false};
        WebView view = new WebView(activity) {
            @Override
            public void stopLoading() {
                stopped[0] = true;
            }
        };
        client.onPageStarted(view, "https://elsewhere.example/", null);
        assertTrue(stopped[0]);
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameErrorsFailOverThenShowTheRetryButton() {
        fail("https://play.example/game?x=1", true);
        assertEquals("https://eu.play.example/game?x=1", loaded());
        idle(2000);
        assertNotNull(splash());
        fail("https://eu.play.example/logo.png", false);
        assertEquals("https://eu.play.example/game?x=1", loaded());
        assertEquals(View.GONE, activity.offlineView.getVisibility());

        fail("https://eu.play.example/game?x=1", true);
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.offlineView.getVisibility());
        idle(2000);
        assertNull(splash());

        activity.offlineView.performClick();
        assertTrue(activity.pendingItems.isEmpty());
        assertEquals(View.GONE, activity.offlineView.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void aFinishedPageOnTheSecondOriginIsLoadedFirstNextTime() {
        client.onPageStarted(activity.webView, "https://eu.play.example/", null);
        client.onPageFinished(activity.webView, "https://eu.play.example/");
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://eu.play.example", shadowOf(next.webView).getLastLoadedUrl());
    }

    @Test
    public void backAsksThePageFirst() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("onAppBack"));
        ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        shadowOf(activity.webView).setCanGoBack(true);
        answer.onReceiveValue("false");
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        answer.onReceiveValue("true");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        answer.onReceiveValue("null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void httpsDownloadsGoToTheDownloadManagerWithCookieAndAgent() {
        CookieManager.getInstance().setCookie("https://play.example", "sid=abc");
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://play.example/files/x?id=7", "Agent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://play.example/1", "Agent/1", null, null, 1);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/plain,hi", "Agent/1", null, null, 1);
        DownloadManager manager = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "Agent/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(shadowOf(request).getDestination().toString().endsWith("report.pdf"));
    }

    /** The WebView provider's file chooser parsing, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesThePageOnce() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        assertTrue(chrome.onShowFileChooser(activity.webView, first::add, params));
        assertTrue(chrome.onShowFileChooser(activity.webView, second::add, params));
        assertArrayEquals(new Uri[][]{null}, first.toArray(new Uri[0][]));

        Uri picked = Uri.parse("content://media/1");
        ShadowActivity.IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second.get(0));

        List<Uri[]> third = new ArrayList<>();
        chrome.onShowFileChooser(activity.webView, third::add, params);
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null);
        assertNull(third.get(0));
    }

    static final class MicRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        MicRequest(String... resources) { this.resources = resources; }
        public Uri getOrigin() { return Uri.parse("https://play.example"); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    private void answer(ShadowActivity.PermissionsRequest prompt, int result) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void microphoneRequestsFollowTheRecordAudioPermission() {
        MicRequest video = new MicRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertTrue(video.denied);

        MicRequest asked = new MicRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(asked);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, prompt.requestedPermissions);
        answer(prompt, PackageManager.PERMISSION_DENIED);
        assertTrue(asked.denied);

        MicRequest cancelled = new MicRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        chrome.onPermissionRequestCanceled(cancelled);
        answer(prompt, PackageManager.PERMISSION_GRANTED);
        assertNull(cancelled.granted);

        MicRequest granted = new MicRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(granted);
        answer(prompt, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.granted);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MicRequest held = new MicRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, held.granted);
    }
}
