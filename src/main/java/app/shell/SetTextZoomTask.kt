/*
 * Sets the WebView's text zoom on the UI thread, clamped to 50–200 percent.
 */
package app.shell

class SetTextZoomTask(
    val bridge: JsBridge,
    val textZoom: Int
) : Runnable {
    override fun run() {
        bridge.activity.webView.settings.textZoom = textZoom.coerceIn(50, 200)
    }
}
