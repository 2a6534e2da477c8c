/*
 * Receives a JavaScript result and, unless it is the string "false", steps the WebView back, or
 * closes the activity when there is no history.
 */
package app.shell

import android.webkit.ValueCallback
import com.garretec.app.MainActivity

class BackNavigationCallback(
    val activity: MainActivity
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (value == "false") return
        if (activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            activity.finish()
        }
    }
}
