/*
 * Tests MainActivity under Robolectric by calling the WebViewClient and WebChromeClient it
 * installed, and reading its WebView through shadows, instead of loading pages. JUnit builds a new
 * instance per test, so the field initializers give every test a freshly set-up activity whose
 * first load and splash already exist. The helpers fake requests and errors, find the splash over
 * the WebView, and advance the main looper's clock so delayed posts run.
 */
package app.shell

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.garretec.app.MainActivity
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web = shadowOf(activity.webView)
    private val client = web.webViewClient
    private val chrome = web.webChromeClient

    /**
     * Only the URL and the main-frame flag vary; every fake request is a GET with a gesture and no
     * headers.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun fail(url: String, mainFrame: Boolean = true) =
        client.onReceivedError(activity.webView, request(url, mainFrame), object : WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP.
            override fun getErrorCode() = -2
            override fun getDescription() = "unreachable"
        })

    /**
     * Takes the splash to be the last child of the WebView's parent; gives null when that child is
     * anything else, including after the splash is removed.
     */
    private fun splash() = (activity.webView.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) as? SplashView }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun splashCoversThePageUntilItFinishesThenFadesAndGoes() {
        val splash = splash()!!
        // Five seconds without a finished page must not remove the splash, so no timeout shorter
        // than that may exist.
        idle(5000)
        assertNotNull(splash())
        client.onPageFinished(activity.webView, "https://play.example/")
        assertNotNull(splash())
        // The splash stays through a fade after onPageFinished and is gone within a second; the
        // old reference shows that alpha ended at 0.
        idle(1000)
        assertNull(splash())
        assertEquals(0f, splash.alpha, 0f)
    }

    @Test
    fun progressBarFollowsTheLoadAndHidesAtTheEnd() {
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.progressBar.progress)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun knownOriginsStayInTheWebViewAndOtherLinksGoToApps() {
        val shadow = shadowOf(activity)
        // eu.play.example is a known origin, so the client returns false and no other app is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://eu.play.example/lobby")))
        assertNull(shadow.nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/x")))
        assertEquals(Intent.ACTION_VIEW, shadow.peekNextStartedActivity().action)
        assertEquals("https://other.example/x", shadow.nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;scheme=zxing;package=org.example.scanner;end")))
        val parsed = shadow.nextStartedActivity
        assertEquals("org.example.scanner", parsed.getPackage())
        assertEquals("zxing://scan/", parsed.dataString)

        // From here Robolectric throws ActivityNotFoundException when nothing resolves an intent,
        // and nothing is registered for tel:, so the client must catch that and still report the
        // URL as handled.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:+15550100")))
    }

    @Test
    fun pageStartedOnAnUnknownOriginStopsLoading() {
        var stopped = false
        // stopLoading only records the call, so the test can see it.
        val view = object : WebView(activity) {
            override fun stopLoading() {
                stopped = true
            }
        }
        client.onPageStarted(view, "https://elsewhere.example/", null)
        assertTrue(stopped)
        assertEquals("https://elsewhere.example/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun mainFrameErrorsFailOverThenShowTheRetryButton() {
        // A main-frame failure on the first origin reloads the same path and query, /game?x=1, on
        // the second origin, and the splash is still there two seconds later.
        fail("https://play.example/game?x=1")
        assertEquals("https://eu.play.example/game?x=1", web.lastLoadedUrl)
        idle(2000)
        assertNotNull(splash())
        // A sub-resource failure neither changes the load nor shows the offline view.
        fail("https://eu.play.example/logo.png", mainFrame = false)
        assertEquals("https://eu.play.example/game?x=1", web.lastLoadedUrl)
        assertEquals(View.GONE, activity.offlineView.visibility)

        // Once both origins have failed, the WebView is hidden behind the retry view, and the
        // splash is gone within two seconds.
        fail("https://eu.play.example/game?x=1")
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(View.VISIBLE, activity.offlineView.visibility)
        idle(2000)
        assertNull(splash())

        // Retry forgets every failed origin, swaps the views back and reloads exactly once.
        activity.offlineView.performClick()
        assertTrue(activity.failedOrigins.isEmpty())
        assertEquals(View.GONE, activity.offlineView.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun aFinishedPageOnTheSecondOriginIsLoadedFirstNextTime() {
        // A page started and finished on eu.play.example makes that origin the remembered one. The
        // next activity shares this test's application, so its first load is that origin, without
        // a trailing slash.
        client.onPageStarted(activity.webView, "https://eu.play.example/", null)
        client.onPageFinished(activity.webView, "https://eu.play.example/")
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("https://eu.play.example", shadowOf(next.webView).lastLoadedUrl)
    }

    @Test
    fun backAsksThePageFirst() {
        // Back asks the page first: the activity evaluates script that names onAppBack and acts on
        // the answer in the callback.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(web.lastEvaluatedJavascript.contains("onAppBack"))
        // One callback gets three answers. "false" does not go back although history exists,
        // "true" goes back once and keeps the activity, and "null" with no history finishes it.
        val answer = web.lastEvaluatedJavascriptCallback
        web.setCanGoBack(true)
        answer.onReceiveValue("false")
        assertEquals(0, web.goBackInvocations)
        answer.onReceiveValue("true")
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        answer.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun httpsDownloadsGoToTheDownloadManagerWithCookieAndAgent() {
        CookieManager.getInstance().setCookie("https://play.example", "sid=abc")
        web.downloadListener.onDownloadStart("https://play.example/files/x?id=7", "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        // A blob: URL is not given to DownloadManager, which is why requestCount below is 1.
        web.downloadListener.onDownloadStart("blob:https://play.example/1", "Agent/1", null, null, 1)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val request = shadowOf(manager.getRequest(0))
        // The cookie set for the origin and the page's user agent go along as headers, and the
        // file name is taken from Content-Disposition.
        assertTrue(request.requestHeaders.containsAll(listOf(Pair.create("User-Agent", "Agent/1"), Pair.create("Cookie", "sid=abc"))))
        assertTrue(request.destination.toString().endsWith("report.pdf"))
    }

    /** The WebView provider's file chooser parsing, which Robolectric's WebView lacks. */
    @Implements(WebChromeClient.FileChooserParams::class)
    class ShadowFileChooserParams {
        companion object {
            @JvmStatic
            @Implementation
            fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserResultReachesThePageOnce() {
        val answers = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        // Opening a second chooser while one is pending answers the first with null, which is the
        // first entry of the expected list.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params))
        val picked = Uri.parse("content://media/1")
        val launched = shadowOf(activity).nextStartedActivityForResult
        // The OK result gives the pending callback the one picked URI; a third chooser is then
        // cancelled and answered with null.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(picked))
        chrome.onShowFileChooser(activity.webView, callback, params)
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(picked), null), answers)
    }

    class MicRequest(private vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse("https://play.example")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun microphoneRequestsFollowTheRecordAudioPermission() {
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        // A video capture request is denied at once, without a prompt.
        val video = MicRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE).also { chrome.onPermissionRequest(it) }
        assertTrue(video.denied)

        val asked = MicRequest(audio).also { chrome.onPermissionRequest(it) }
        val prompt = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), prompt.requestedPermissions)
        // Sends the permission answer back the way the platform's requestPermissions does: through
        // an activity result with the internal key and the names and results extras, for the
        // prompt opened above.
        fun answer(result: Int) = shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", prompt.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", prompt.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
        answer(PackageManager.PERMISSION_DENIED)
        assertTrue(asked.denied)

        val cancelled = MicRequest(audio).also { chrome.onPermissionRequest(it) }
        // A request cancelled before its prompt is answered is not granted, even when the answer
        // is yes.
        chrome.onPermissionRequestCanceled(cancelled)
        answer(PackageManager.PERMISSION_GRANTED)
        assertNull(cancelled.granted)

        val granted = MicRequest(audio).also { chrome.onPermissionRequest(it) }
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(audio), granted.granted)

        // Once RECORD_AUDIO is held, audio is granted at once and no prompt is answered.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val held = MicRequest(audio).also { chrome.onPermissionRequest(it) }
        assertEquals(listOf(audio), held.granted)
    }
}
