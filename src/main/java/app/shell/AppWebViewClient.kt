/*
 * Keeps the WebView on a fixed list of site origins and fails over between them. Unknown origins
 * are handed to the activity as external links. A main-frame error marks its origin as failed and
 * loads the same path on the next untried origin, or shows the offline view when none are left.
 * The activity's failedOrigins set and pendingWindowRefresh flag carry this state between the
 * callbacks.
 */
package app.shell

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.edit
import app.util.AppUtils
import com.garretec.app.MainActivity
import support.VoiceCallControl

class AppWebViewClient(val activity: MainActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        // Returning false lets the WebView load known origins itself, and every other link is
        // opened outside it.
        if (SiteOrigins.isKnownOrigin(url)) return false
        activity.handleExternalUri(request.url)
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // The origin is checked again here because loads that never pass through
        // shouldOverrideUrlLoading, such as direct loadUrl calls, also start here.
        if (!SiteOrigins.isKnownOrigin(url)) {
            view.stopLoading()
            activity.handleExternalUri(Uri.parse(url))
            return
        }
        activity.pendingWindowRefresh = false
        VoiceCallControl.setVoiceActive(activity, false)
        if (activity.fullscreen) activity.setFullscreen(false, "any")
        activity.offlineView.visibility = View.GONE
        view.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView, url: String) {
        // onReceivedError sets the flag and only onPageStarted clears it, so a finish reported for
        // a failed page keeps the failed set and never saves that origin as current.
        if (!activity.pendingWindowRefresh) {
            activity.failedOrigins.clear()
            val origin = AppUtils.normalizeOrigin(url)
            if (origin != null && origin in SiteOrigins.origins &&
                origin != SiteOrigins.currentOrigin(activity)
            ) {
                activity.applicationContext.getSharedPreferences("garretec_origins", Context.MODE_PRIVATE)
                    .edit { putString("current", origin) }
            }
        }
        CookieManager.getInstance().flush()
        activity.registerForPushNotifications()
        activity.dismissSplashAfterMinimum()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        with(activity) {
            val visitedOrigins = failedOrigins
            // Subresource errors are ignored, and only the main document triggers failover.
            if (!request.isForMainFrame) return
            pendingWindowRefresh = true
            val url = request.url.toString()
            AppUtils.normalizeOrigin(url)?.let(visitedOrigins::add)
            // Example: with origins [A, B, C], the error on B and B already failed, C is tried
            // first and A after it.
            val nextOrigin = SiteOrigins.origins.nextNotVisited(url, visitedOrigins)
            nextOrigin?.let { AppUtils.joinUrlPath(url, it) }?.let { view.loadUrl(it); return }
            view.visibility = View.GONE
            offlineView.visibility = View.VISIBLE
            dismissSplashAfterMinimum()
        }
    }

    // The first origin after the current one, wrapping around the list, that has not failed yet.
    private fun List<String>.nextNotVisited(url: String, visited: Set<String>): String? {
        // Gives null when the url's origin is not in the list, which sends an error on an unlisted
        // origin straight to the offline view; the current origin itself is never offered again.
        val currentIndex = AppUtils.normalizeOrigin(url)?.let { indexOf(it) }?.takeIf { it >= 0 } ?: return null
        return (1 until size)
            .asSequence()
            .map { get((currentIndex + it) % size) }
            .firstOrNull { it !in visited }
    }
}
