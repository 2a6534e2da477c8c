/*
 * Registers the device's FCM id with the current site origin on a background thread, but only when
 * push is not suppressed and is enabled, notifications are allowed by the system, the default
 * channel and (API 33+) the runtime permission, and the stored fid/session pair differs from the
 * one given. It sends a JSON POST carrying the caller's cookie, stores the pair on a 2xx reply and
 * calls clearRegistration on 401. When run reaches its end, done is posted to the main handler
 * whichever branch was taken.
 */
package app.shell

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import channels.NotificationChannelUtils
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * session is the SHA-256 hex of cookie computed by the caller, so the stored pair never holds the
 * raw cookie; done may be null.
 */
class FcmRegistrationTask(
    @JvmField val context: Context,
    @JvmField val prefs: SharedPreferences,
    @JvmField val fid: String,
    @JvmField val session: String,
    @JvmField val cookie: String,
    @JvmField val done: (() -> Unit)?
) : Runnable {
    override fun run() {
        // When suppressed, every check and the request are skipped and only done is posted.
        if (!PushNotifications.suppressed) {
            if (PushNotifications.isEnabled(this.context) && this.context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()) {
                // a channel the user switched off blocks registration
                val channelBlocked: Boolean
                // Notification channels exist only from API 26, so older devices can never be
                // blocked here.
                if (Build.VERSION.SDK_INT >= 26) {
                    val channel = NotificationChannelUtils.getDefaultChannel(this.context.getSystemService(NotificationManager::class.java))
                    // A missing default channel does not block; only an existing one at importance
                    // 0 (none) does.
                    channelBlocked = channel != null && channel.importance == 0
                } else {
                    channelBlocked = false
                }
                if (!channelBlocked) {
                    // The runtime permission exists only on API 33+; 0 is PERMISSION_GRANTED.
                    if (Build.VERSION.SDK_INT < 33 || this.context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                        // Repeats the caller's comparison at execution time, so if an earlier task
                        // already stored this fid and session, no request is sent.
                        if (this.prefs.getString("registered_fid", "") != this.fid || this.prefs.getString("registered_session", "") != this.session) {
                            val currentOrigin = SiteOrigins.currentOrigin(this.context)
                            val url = URL(currentOrigin + "/api/push/fcm")
                            val httpURLConnection = url.openConnection() as HttpURLConnection
                            try {
                                httpURLConnection.requestMethod = "POST"
                                // Connect and read each wait at most 10 s, bounding how long the
                                // executor thread is held.
                                httpURLConnection.connectTimeout = 10000
                                httpURLConnection.readTimeout = 10000
                                httpURLConnection.doOutput = true
                                httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                                httpURLConnection.setRequestProperty("Accept", "application/json")
                                httpURLConnection.setRequestProperty("Cookie", this.cookie)
                                httpURLConnection.setRequestProperty("User-Agent", "ExampleShellAndroid/1.0.4")
                                // The body carries only {"fid": ...}; the session is identified by
                                // the Cookie header.
                                httpURLConnection.outputStream.use { outputStream ->
                                    outputStream.write(JSONObject().put("fid", this.fid).toString().toByteArray(Charsets.UTF_8))
                                }
                                val responseCode = httpURLConnection.responseCode
                                // Only a 2xx reply records the pair; any other outcome leaves it
                                // unchanged so a later run sends again.
                                if (200 <= responseCode && responseCode < 300) {
                                    val sharedPreferences = this.context.getSharedPreferences("garretec_push", 0)
                                    val edit = sharedPreferences.edit()
                                    edit.putString("registered_fid", this.fid)
                                    edit.putString("registered_session", this.session)
                                    edit.apply()
                                } else {
                                    // Of the non-2xx codes only 401 triggers clearRegistration;
                                    // the rest change nothing.
                                    if (httpURLConnection.responseCode == 401) {
                                        PushNotifications.clearRegistration(this.context)
                                    }
                                }
                            } catch (e: Exception) {
                                // a failed request is dropped silently
                            } finally {
                                // Runs after success, an error code or an exception alike, so the
                                // connection is always released once opened.
                                httpURLConnection.disconnect()
                            }
                        }
                    }
                }
            }
        }
        // Posting puts the callback on the main thread even though run executes on the executor; a
        // null done posts a no-op.
        PushNotifications.mainHandler.post { this.done?.invoke() }
    }
}
