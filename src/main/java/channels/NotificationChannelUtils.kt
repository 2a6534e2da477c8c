/*
 * Creates notification channels and builders under the app's two fixed channel ids, with the
 * importance set by purpose. Callers create a channel object here, configure it and register it
 * themselves; this object registers none. Both builders use the channel-id constructor, which
 * exists from API 26, the same limit prepare enforces.
 */
package channels

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** The app's notification channels: `game_events` for pushes, `voice_call` for the voice service. */
object NotificationChannelUtils {
    private const val DEFAULT_CHANNEL = "game_events"
    private const val VOICE_CHANNEL = "voice_call"

    /**
     * Null when the manager is null or when the channel has not been registered yet.
     */
    @JvmStatic
    fun getDefaultChannel(manager: NotificationManager?): NotificationChannel? =
        manager?.getNotificationChannel(DEFAULT_CHANNEL)

    /** Channels exist from API 26; every caller checks that before it builds one. */
    @JvmStatic
    fun prepare() = check(Build.VERSION.SDK_INT >= 26) { "Notification channels need API 26" }

    /**
     * High importance lets game events make a sound and pop up on screen.
     */
    @JvmStatic
    fun createDefaultChannel(name: String) =
        NotificationChannel(DEFAULT_CHANNEL, name, NotificationManager.IMPORTANCE_HIGH)

    /** Game events light up, vibrate and badge the launcher icon. */
    @JvmStatic
    fun applyChannel(channel: NotificationChannel) {
        // These settings count only if applied before the channel is registered, because Android
        // keeps a registered channel's behaviour.
        channel.enableLights(true)
        channel.enableVibration(true)
        channel.setShowBadge(true)
    }

    /**
     * Channels with other ids get default importance, between the game channel and the voice
     * channel.
     */
    @JvmStatic
    fun createChannel(id: String, name: String) =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)

    /**
     * The id is not checked here, so a builder for an unregistered channel is still returned.
     */
    @JvmStatic
    fun createBuilder(context: Context, channelId: String) = Notification.Builder(context, channelId)

    /** Low importance: the ongoing voice notification makes no sound. */
    @JvmStatic
    fun createVoiceChannel(name: String) =
        NotificationChannel(VOICE_CHANNEL, name, NotificationManager.IMPORTANCE_LOW)

    @JvmStatic
    fun voiceBuilder(context: Context) = Notification.Builder(context, VOICE_CHANNEL)
}
