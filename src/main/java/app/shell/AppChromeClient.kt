/*
 * Connects the WebView's chrome callbacks to the activity: permission requests go to a UI-thread
 * action, load progress drives the progress bar, and file pickers go through the activity's
 * launcher. The activity holds the shared state that this client clears or replaces: the pending
 * permission request and the one outstanding file callback.
 */
package app.shell

import android.content.ActivityNotFoundException
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.garretec.app.MainActivity
import tasks.UiAction

class AppChromeClient(val activity: MainActivity) : WebChromeClient() {

    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread(UiAction(request, activity))
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
        // The pending request is cleared only when it is the canceled one, so a newer request
        // stays in place.
        if (activity.pendingPermissionRequest == request) {
            activity.pendingPermissionRequest = null
        }
    }

    override fun onProgressChanged(view: WebView, progress: Int) {
        activity.progressBar.progress = progress
        activity.progressBar.visibility = if (progress >= 100) View.GONE else View.VISIBLE
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Any earlier callback is answered with null before it is replaced, so no caller is left
        // waiting on a chooser that will never report back.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback
        return try {
            activity.fileChooserLauncher.launch(fileChooserParams.createIntent())
            true
        } catch (e: ActivityNotFoundException) {
            activity.filePathCallback = null
            false
        }
    }
}
