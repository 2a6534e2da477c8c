/*
 * Hosts the web app in a WebView and connects it to Android as the app's single activity. onCreate
 * builds the views in code, stacking the WebView, a top progress bar, a hidden retry button and a
 * splash in one FrameLayout. It also installs the clients, download handler and JavaScript bridge,
 * which call back into the public members here. Intents from notifications can steer both the
 * first load and later loads to a url on a known origin. Billing goes through the BillingManager
 * built at startup.
 */
package com.garretec.app

import android.Manifest
import android.animation.ValueAnimator
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.shell.ActivityResultHandler
import app.shell.AnimationEndListener
import app.shell.AppChromeClient
import app.shell.AppWebViewClient
import app.shell.BackPressCallback
import app.shell.BillingCallbackAction
import app.shell.BillingManager
import app.shell.DownloadHandler
import app.shell.InsetsBarHelper
import app.shell.JsBridge
import app.shell.RetryClickListener
import app.shell.SiteOrigins
import app.shell.SplashAnimationUpdater
import app.shell.SplashView
import app.util.AppUtils
import com.google.firebase.FirebaseApp

class MainActivity : ComponentActivity() {
    /**
     * Each pending field holds one waiting item at a time and is null when there is none.
     */
    @JvmField var pendingPermissionRequest: PermissionRequest? = null
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    @JvmField var pendingWindowRefresh = false
    @JvmField var fullscreen = false

    /** Origins whose main frame failed since the last page that finished. */
    @JvmField val failedOrigins = LinkedHashSet<String>()

    /**
     * The launchers are registered as field initializers, which runs before onCreate;
     * registerForActivityResult has to be called before the activity reaches STARTED.
     */
    @JvmField val microphoneLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 0))
    @JvmField val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 1))
    /**
     * The number given to ActivityResultHandler tells apart the three results that share that
     * class.
     */
    @JvmField val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 2))

    /**
     * lateinit: these are set in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var offlineView: Button
    lateinit var billingManager: BillingManager
    private var splashView: SplashView? = null
    /**
     * Uptime in milliseconds when the splash appeared, used to hold it for its minimum time.
     */
    private var splashShownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        // Created before the bridge is attached, so a bridge call that reaches billingManager
        // finds it set.
        billingManager = BillingManager(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = AppWebViewClient(this@MainActivity)
            webChromeClient = AppChromeClient(this@MainActivity)
            setDownloadListener(DownloadHandler(this@MainActivity))
            // BRIDGE_NAME is the global name under which the page's JavaScript sees the bridge.
            addJavascriptInterface(JsBridge(this@MainActivity), BRIDGE_NAME)
        }
        // A max of 100 lets a page load percentage be set on the bar directly.
        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        offlineView = Button(this).apply {
            setText(R.string.offline_retry)
            visibility = View.GONE
        }
        offlineView.setOnClickListener(RetryClickListener(this, offlineView))
        val splash = SplashView(this)
        val root = FrameLayout(this)
        // Children stack in the order they are added, and the splash comes last so it covers
        // everything until removed.
        root.addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(progressBar, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
        root.addView(offlineView, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.CENTER))
        root.addView(splash, FrameLayout.LayoutParams(MATCH, MATCH))
        setContentView(root)
        showSplash(splash)
        onBackPressedDispatcher.addCallback(BackPressCallback(this))
        // A notification's url wins over the current origin on first load.
        webView.loadUrl(notificationUrl(intent) ?: SiteOrigins.currentOrigin(this))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent, not the one that started the
        // activity.
        setIntent(intent)
        // A new intent without a usable url leaves the current page as it is.
        notificationUrl(intent)?.let { webView.loadUrl(it) }
    }

    /** The url a notification opened, on a known origin (a relative one on the current), or null. */
    private fun notificationUrl(intent: Intent?): String? {
        // Without a url extra this returns before the cancel below, so the notification is left
        // showing.
        val url = intent?.getStringExtra(EXTRA_URL) ?: return null
        if (intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            // The id default of 0 is never used, because hasExtra was checked first; the tag may
            // be null.
            getSystemService(NotificationManager::class.java)!!
                .cancel(intent.getStringExtra(EXTRA_NOTIFICATION_TAG), intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0))
        }
        // The current origin is tried first, then each known origin in order; the first that
        // resolveBaseUrl accepts wins, and null means none did.
        return (listOf(SiteOrigins.currentOrigin(this)) + SiteOrigins.origins)
            .firstNotNullOfOrNull { AppUtils.resolveBaseUrl(it, url) }
    }

    private fun showSplash(splash: SplashView) {
        splashView = splash
        splashShownAt = SystemClock.uptimeMillis()
        // The breath animation plays once over 900 ms, while the shimmer repeats every 1400 ms.
        splash.breathAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 900
            addUpdateListener(SplashAnimationUpdater(splash, 0))
            start()
        }
        splash.shimmerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1400
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener(SplashAnimationUpdater(splash, 1))
            start()
        }
    }

    /** Fades the splash out, and removes it, once it has shown for its minimum time. */
    fun dismissSplashAfterMinimum() {
        // splashView is cleared at once, so a second call returns here and the fade is never
        // started twice.
        val splash = splashView ?: return
        splashView = null
        // Shown at 5000 and called at 5500, the delay is 5000 + 1200 - 5500 = 700 ms; called at
        // 7000, the negative result is clamped to 0.
        val remaining = (splashShownAt + SPLASH_MINIMUM_MS - SystemClock.uptimeMillis()).coerceAtLeast(0)
        splash.postDelayed({
            // The view leaves its parent only when the 300 ms fade has ended.
            splash.animate().alpha(0f).setDuration(300).setListener(AnimationEndListener {
                (splash.parent as? ViewGroup)?.removeView(splash)
            })
        }, remaining)
    }

    fun registerForPushNotifications() {
        BillingCallbackAction(0, this, {}).invoke(null)
    }

    fun handleExternalUri(uri: Uri) {
        // Internal schemes are left to the WebView, and nothing is opened.
        if (uri.scheme in internalSchemes) return
        val intent = if (uri.scheme == "intent") {
            // An intent: uri that fails to parse returns without opening anything.
            runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull() ?: return
        } else {
            Intent(Intent.ACTION_VIEW, uri)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app takes this link; the page stays as it is.
        }
    }

    /** Hides the system bars for the game (a swipe shows them briefly) and locks the mode's orientation. */
    fun setFullscreen(active: Boolean, mode: String) {
        fullscreen = active
        // Inactive always resets the orientation whatever the mode, and an unknown mode leaves it
        // unlocked; "landscape" allows either landscape direction.
        requestedOrientation = when {
            !active -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            mode == "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            mode == "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Without an insets controller the orientation and fullscreen flag are already set,
            // but the bars stay as they are.
            val controller = window.insetsController ?: return
            if (active) {
                InsetsBarHelper.setSwipeBehavior(controller)
                controller.hide(WindowInsets.Type.systemBars())
            } else {
                controller.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (active) LEGACY_FULLSCREEN_FLAGS else 0
        }
    }

    fun getInstallerSource(): String {
        // Any failure of the lookup gives null, which maps to "".
        val installer = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull()
        // These store names are the ones JsStringAction compares for the review page; any other
        // installer, or none, gives "".
        return when (installer) {
            "com.farsitel.bazaar" -> "bazaar"
            "ir.mservices.market" -> "myket"
            else -> ""
        }
    }

    /**
     * Before API 33 notifications need no runtime permission, so they count as granted.
     */
    fun hasNotificationPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Once the preference flag is true this is false, even when the permission is still missing.
     */
    fun shouldRequestNotificationPermission(): Boolean = !hasNotificationPermission() &&
        !getPreferences(MODE_PRIVATE).getBoolean("notification_permission_requested", false)

    fun areNotificationsEnabled(): Boolean =
        getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()

    companion object {
        /** Schemes that the WebView handles itself; no other app is asked to open them. */
        private val internalSchemes = linkedSetOf("about", "blob", "data", "javascript")

        const val BRIDGE_NAME = "AndroidBridge"
        const val EXTRA_URL = "url"
        const val EXTRA_NOTIFICATION_TAG = "notification_tag"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val SPLASH_MINIMUM_MS = 1200L
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

        @Suppress("DEPRECATION")
        private const val LEGACY_FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
