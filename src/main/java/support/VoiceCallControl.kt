package support

import android.content.Context
import android.content.Intent
import android.os.Build
import com.garretec.app.VoiceCallService

object VoiceCallControl {
    /** Starts the voice service in the foreground while the page's voice chat is on, else stops it. */
    fun setVoiceActive(context: Context, active: Boolean) {
        val intent = Intent(context, VoiceCallService::class.java)
        when {
            !active -> context.stopService(intent)
            Build.VERSION.SDK_INT >= 26 -> context.startForegroundService(intent)
            else -> context.startService(intent)
        }
    }
}
