/*
 * A single Runnable whose run dispatches on kind to one of four unrelated jobs, reusing target,
 * payload and extra with a different type in each branch. Kind 0 checks whether the current
 * origin's cookie and a given fid still need registering and queues FcmRegistrationTask; kind 1
 * launches a purchase PendingIntent through an activity result launcher; kind 2 runs a
 * FirebaseMessagingService intent and completes a TaskCompletionSource; any other kind schedules a
 * transport event through its backend. The constructor used fixes both kind and the field types,
 * and a mismatch fails with ClassCastException in run.
 */
package app.shell

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessagingService
import kotlin.jvm.internal.Ref

class PushRegistrationTask : Runnable {
    /**
     * Values 0, 1 and 2 pick their branches; anything else, including the 3 set by the scheduler
     * constructor, takes the transport branch.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val payload: Any?
    @JvmField val extra: Any?
    private var callback: TransportScheduleCallback? = null

    /**
     * For kind 0 payload is the optional completion lambda and extra the fid; for kind 2 target is
     * the service, payload the Intent and extra the TaskCompletionSource.
     */
    constructor(context: Context, payload: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = context
        this.payload = payload
        this.extra = extra
    }

    /**
     * Note the order: the token goes to extra and the intent to payload, matching the casts in
     * run.
     */
    constructor(billingManager: BillingManager, purchaseToken: String, purchaseIntent: PendingIntent) {
        this.kind = 1
        this.target = billingManager
        this.extra = purchaseToken
        this.payload = purchaseIntent
    }

    constructor(scheduler: DefaultScheduler, transportContext: TransportContext, callback: TransportScheduleCallback, event: EventInternal) {
        this.kind = 3
        this.target = scheduler
        this.payload = transportContext
        this.extra = event
        this.callback = callback
    }

    override fun run() {
        val i = this.kind
        if (i == 0) {
            val context = this.target as Context
            @Suppress("UNCHECKED_CAST")
            val resultCallback = this.payload as (() -> Unit)?
            val fid = this.extra as String
            val currentOrigin = SiteOrigins.currentOrigin(context)
            var cookie: String? = CookieManager.getInstance().getCookie(currentOrigin)
            // getCookie may return null when the origin has no cookie; it is treated as empty.
            if (cookie == null) {
                cookie = ""
            }
            // Without a session cookie there is nothing to register, so the callback runs at once
            // on this thread instead of being posted.
            if (!cookie.isNotBlank()) {
                resultCallback?.invoke()
                return
            }
            // Only this hash is compared and stored; the raw cookie is sent as the request header.
            val sha256Hex = PushNotifications.sha256Hex(cookie)
            val sharedPreferences = context.getSharedPreferences("garretec_push", 0)
            if (sharedPreferences.getString("registered_fid", "") != fid || sharedPreferences.getString("registered_session", "") != sha256Hex) {
                // When the pair differs, the callback is handed to FcmRegistrationTask, which
                // posts it when finished.
                PushNotifications.executor.execute(FcmRegistrationTask(context, sharedPreferences, fid, sha256Hex, cookie, resultCallback))
            } else {
                resultCallback?.invoke()
            }
        } else if (i == 1) {
            val billingManager = this.target as BillingManager
            val purchaseToken = this.extra as String
            val pendingIntent = this.payload as PendingIntent
            // The ref is filled after register returns, letting the callback, created before the
            // launcher exists, reach it later.
            val launcherRef = Ref.ObjectRef<Any?>()
            // The registry key includes the purchase token, so each purchase registers under its
            // own key.
            val launcher = billingManager.activity.activityResultRegistry.register("myket-purchase-" + purchaseToken, ActivityResultContracts.StartIntentSenderForResult(), TaskCallback(launcherRef, billingManager, purchaseToken, 0))
            launcherRef.element = launcher
            val intentSender = pendingIntent.intentSender
            // No fill-in intent and zero flag mask and values are passed.
            launcher.launch(IntentSenderRequest(intentSender, null, 0, 0))
        } else if (i == 2) {
            val firebaseMessagingService = this.target as FirebaseMessagingService
            val intent = this.payload as Intent
            @Suppress("UNCHECKED_CAST")
            val completionSource = this.extra as TaskCompletionSource<Any?>
            // The result is set on both paths so waiters are released even when handleIntent
            // throws; the throwable is then rethrown.
            try {
                firebaseMessagingService.handleIntent(intent)
                completionSource.setResult(null)
            } catch (th: Throwable) {
                completionSource.setResult(null)
                throw th
            }
        } else {
            val scheduler = this.target as DefaultScheduler
            val transportContext = this.payload as TransportContext
            val backendName = transportContext.backendName
            val event = this.extra as EventInternal
            val logger = DefaultScheduler.LOGGER
            try {
                val backend = scheduler.backendRegistry.get(backendName)
                if (backend != null) {
                    val decoratedEvent = backend.decorate(event)
                    // The decorated event is handed to TaskCallback kind 1 inside the guard's
                    // critical section; the callback then gets null for success.
                    scheduler.guard.runCriticalSection(TaskCallback(scheduler, transportContext, decoratedEvent, 1))
                    callback?.onSchedule(null)
                    return
                }
                val message = "Transport backend '" + backendName + "' is not registered"
                logger.warning(message)
                // An unregistered backend is reported to the callback as IllegalArgumentException
                // rather than thrown.
                callback?.onSchedule(IllegalArgumentException(message))
            } catch (e: Exception) {
                // Any exception from lookup, decoration or the critical section is logged and
                // passed to the callback, so this branch does not throw.
                logger.warning("Error scheduling event " + e.message)
                callback?.onSchedule(e)
            }
        }
    }
}
