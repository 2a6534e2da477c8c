/*
 * Exposes methods to page JavaScript. Each @JavascriptInterface call arrives on a WebView
 * background thread, so calls that touch views are posted with runOnUiThread as small action
 * objects. Queries and push-state switches run directly on the calling thread. Calls that carry a
 * message pass the raw string on to JsStringAction together with an integer tag.
 */
package app.shell

import android.content.Context
import android.os.Build
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import com.garretec.app.MainActivity
import com.google.firebase.FirebaseApp
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import support.VoiceCallControl

class JsBridge(@JvmField val activity: MainActivity) {

    @JavascriptInterface
    fun consume(message: String) {
        activity.runOnUiThread(JsStringAction(this, message, 1))
    }

    @JavascriptInterface
    fun appInfo(): String {
        // getCurrentWebViewPackage exists only from API 26, so older devices report an empty
        // WebView version.
        val webView = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.webkit.WebView.getCurrentWebViewPackage()?.versionName.orEmpty()
        } else {
            ""
        }
        return JSONObject()
            .put("versionName", "1.0.4")
            .put("versionCode", 5)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("installer", activity.getInstallerSource())
            .put("webView", webView)
            .toString()
    }

    @JavascriptInterface
    fun forgetPushRegistration() {
        PushNotifications.setEnabled(activity, false)
    }

    @JavascriptInterface
    fun getFirebaseInstallationId(): String = PushNotifications.getLatestFid(activity)

    @JavascriptInterface
    fun installerStore(): String = activity.getInstallerSource()

    @JavascriptInterface
    fun isNativeApp(): Boolean = true

    @JavascriptInterface
    fun isPushRegistered(): Boolean {
        // Without notification permission the answer is false, whatever was stored.
        if (activity.hasNotificationPermission()) {
            val prefs = activity.getSharedPreferences("garretec_push", Context.MODE_PRIVATE)
            // A missing cookie becomes an empty string, which the isNotBlank check then rejects.
            val cookie = CookieManager.getInstance().getCookie(SiteOrigins.currentOrigin(activity)) ?: ""
            // Registered only when both the installation id and the current session match what was stored.
            if (PushNotifications.isEnabled(activity) &&
                PushNotifications.getLatestFid(activity).isNotBlank() &&
                prefs.getString("registered_fid", "") == PushNotifications.getLatestFid(activity) &&
                cookie.isNotBlank() &&
                prefs.getString("registered_session", "") == PushNotifications.sha256Hex(cookie)
            ) {
                return true
            }
        }
        return false
    }

    @JavascriptInterface
    fun notificationsAvailable(): Boolean = FirebaseApp.getApps(activity).isNotEmpty()

    @JavascriptInterface
    fun openStoreReview(message: String) {
        activity.runOnUiThread(JsStringAction(this, message, 3))
    }

    @JavascriptInterface
    fun pausePushRegistration(): Boolean {
        // The flag is set first and stays set on success. On a timeout, an interruption or a
        // failing task it is cleared again and false is returned, so a failed pause never leaves
        // pushes suppressed.
        PushNotifications.suppressed = true
        return runCatching {
            // Blocks until the task has run on the push executor, at most 25 seconds.
            PushNotifications.executor.submit(DeferredRunnable(0)).get(25L, TimeUnit.SECONDS)
            true
        }.getOrElse {
            PushNotifications.suppressed = false
            false
        }
    }

    @JavascriptInterface
    fun purchase(message: String) {
        activity.runOnUiThread(JsStringAction(this, message, 2))
    }

    @JavascriptInterface
    fun purchases(message: String) {
        activity.runOnUiThread(JsStringAction(this, message, 4))
    }

    @JavascriptInterface
    fun refreshPushRegistration() {
        activity.runOnUiThread(NotificationSettingsAction(this, 1))
    }

    @JavascriptInterface
    fun requestNotifications() {
        activity.runOnUiThread(NotificationSettingsAction(this, 0))
    }

    @JavascriptInterface
    fun resumePushRegistration() {
        // Only clears the flag set by pausePushRegistration; nothing is registered again here.
        PushNotifications.suppressed = false
    }

    @JavascriptInterface
    fun setGameFullscreen(active: Boolean, mode: String) {
        activity.runOnUiThread(FullscreenAction(0, this, mode, active))
    }

    @JavascriptInterface
    fun setTextZoom(percent: Int) {
        // The value is clamped to 50–200 by SetTextZoomTask on the UI thread.
        activity.runOnUiThread(SetTextZoomTask(this, percent))
    }

    @JavascriptInterface
    fun setVoiceActive(active: Boolean) {
        // Runs directly on the bridge thread, unlike the other calls that affect the UI.
        VoiceCallControl.setVoiceActive(activity, active)
    }

    @JavascriptInterface
    fun share(message: String) {
        activity.runOnUiThread(JsStringAction(this, message, 0))
    }
}
