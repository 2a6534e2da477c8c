/*
 * On a tap, clears the failed-origin record so failover starts over, swaps the offline view for
 * the WebView and reloads the current page.
 */
package app.shell

import android.view.View
import android.widget.Button
import com.garretec.app.MainActivity

class RetryClickListener(
    val activity: MainActivity,
    val offlineView: Button
) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.failedOrigins.clear()
        offlineView.visibility = View.GONE
        activity.webView.visibility = View.VISIBLE
        activity.webView.reload()
    }
}
