/*
 * Hands WebView downloads to the system DownloadManager. Files are saved to the public Downloads
 * folder on Android 10 and later, and to the app's own external Downloads folder on older
 * versions. Only http and https links are accepted, and the request carries the page's user agent
 * and cookies.
 */
package app.shell

import android.app.DownloadManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.garretec.app.MainActivity

class DownloadHandler(
    val activity: MainActivity
) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        val uri = Uri.parse(url)
        if (uri.scheme != "https" && uri.scheme != "http") return
        // Both runCatching blocks swallow every failure, so a rejected destination or a missing
        // DownloadManager just means no download is queued.
        runCatching {
            val request = DownloadManager.Request(uri)
                .setMimeType(mimetype)
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            runCatching {
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                    else ->
                        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
                }
                // Cookies for the url are attached only when the WebView holds some.
                CookieManager.getInstance().getCookie(url)
                    ?.let { request.addRequestHeader("Cookie", it) }
                activity.getSystemService(DownloadManager::class.java)?.enqueue(request)
            }
        }
    }
}
