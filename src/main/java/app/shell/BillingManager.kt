/*
 * Runs in-app billing for two stores, picked by the message's "store" field or by the installer
 * source, and reports every outcome to the page as JSON. Requests for "bazaar" go through a
 * Payment connection and requests for "myket" go through a bound IInAppBillingService. Each path
 * queues its callbacks while the connection is being made, so only the first request starts it.
 * Results, with purchases converted to one shared JSON shape, go back through sendResult on the UI
 * thread.
 */
package app.shell

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import com.garretec.app.MainActivity
import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import tasks.UiAction

class BillingManager(val activity: MainActivity) {
    var payment: Payment? = null
    var connection: Connection? = null
    /**
     * Requests waiting for the payment connection, keyed by callback id; only the first one added
     * starts a connect.
     */
    val connectQueue: MutableList<Pair<String, (Payment) -> Unit>> = mutableListOf()

    @JvmField var service: IInAppBillingService? = null
    var bound = false
    val bindQueue: MutableList<Pair<String, (IInAppBillingService) -> Unit>> = mutableListOf()

    companion object {
        private const val MYKET_PACKAGE = "ir.mservices.market"
    }

    fun dispatchMessage(raw: String, block: (String, String, JSONObject) -> Unit) {
        // Input that does not parse is dropped without a reply, since there is no id to address a
        // result to.
        val message = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val callbackId = message.optString("id")
        // A blank store falls back to the installer source, and any value other than the two store
        // names gets a "no-store" result.
        val store = message.optString("store").ifBlank { activity.getInstallerSource() }
        if (store != "bazaar" && store != "myket") {
            sendResult(callbackId, "no-store")
            return
        }
        try {
            block(callbackId, store, message)
        } catch (e: Throwable) {
            sendResult(callbackId, e.message ?: "failed")
        }
    }

    fun connectAndRun(callbackId: String, block: (Payment) -> Unit) {
        val current = payment ?: PaymentConfiguration(SecurityCheck.Disable, false).let {
            Payment(activity, it)
        }.also { payment = it }
        if (connection?.state == ConnectionState.Connected) {
            block(current)
            return
        }
        connectQueue += callbackId to block
        // A connect is already under way for an earlier entry, so this request only waits in the
        // queue.
        if (connectQueue.size > 1) return
        connection = current.connect(BillingCallbackAction(2, this, current))
    }

    fun callWhenBound(
        callbackId: String,
        block: (IInAppBillingService) -> Unit
    ) {
        val ready = BillingServiceTask(this, block, callbackId)
        service?.let { ready(it); return }
        bindQueue += callbackId to ready
        if (bindQueue.size > 1) return
        // bindService can throw as well as return false, and both count as not bound; every queued
        // request, this one included, then gets "store-unavailable".
        val bound = runCatching {
            activity.bindService(
                Intent("ir.mservices.market.InAppBillingService.BIND").setPackage(MYKET_PACKAGE),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }.getOrDefault(false)
        this.bound = bound
        if (!bound) {
            // The queue is copied and cleared before reporting, so a later request starts a new
            // bind.
            val queued = bindQueue.toList()
            bindQueue.clear()
            queued.forEach { (queuedId, _) -> sendResult(queuedId, "store-unavailable") }
        }
    }

    val serviceConnection = BillingServiceConnection(this)

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    fun purchaseToJson(purchase: PurchaseInfo) = JSONObject()
        .put("store", "bazaar")
        .put("productId", purchase.productId)
        .put("token", purchase.purchaseToken)
        .put("orderId", purchase.orderId)
        .put("payload", purchase.payload)
        .put("purchaseTime", purchase.purchaseTime)
        .put("originalJson", purchase.originalJson)
        .put("signature", purchase.dataSignature)

    /**
     * Fields missing from the store's JSON become empty strings or 0, and JSON that does not parse
     * still gives a result that keeps the raw text in originalJson; the token falls back from
     * purchaseToken to token.
     */
    fun parseMyketPurchase(json: String, signature: String) =
        runCatching { JSONObject(json) }.getOrDefault(JSONObject())
            .let { parsed ->
                JSONObject()
                    .put("store", "myket")
                    .put("productId", parsed.optString("productId"))
                    .put("token", parsed.optString("purchaseToken").ifEmpty { parsed.optString("token") })
                    .put("orderId", parsed.optString("orderId"))
                    .put("payload", parsed.optString("developerPayload"))
                    .put("purchaseTime", parsed.optLong("purchaseTime"))
                    .put("originalJson", json)
                    .put("signature", signature)
            }

    fun sendResult(callbackId: String, error: String?, purchases: List<*>? = null) {
        // "ok" is true exactly when error is null, and purchases can be attached in either case.
        val message = JSONObject().put("id", callbackId).put("ok", error == null)
        if (error != null) message.put("error", error)
        if (purchases != null) message.put("purchases", JSONArray(purchases))
        activity.runOnUiThread(UiAction(2, this, message))
    }

    fun sendFailure(callbackId: String, failure: Throwable) = sendResult(callbackId, failure.message ?: "failed")

    /** A store's failure callback for one request: the failure's message becomes its error result. */
    fun failureTo(callbackId: String): (Throwable) -> Unit = { sendFailure(callbackId, it) }

    fun responseCode(bundle: Bundle?): Int =
        (bundle?.get("RESPONSE_CODE") as? Number)?.toInt() ?: 0

    fun errorMessage(code: Int): String = when (code) {
        1 -> "canceled"
        3 -> "store-unavailable"
        4 -> "product-unavailable"
        7 -> "already-owned"
        8 -> "not-owned"
        else -> "store-error-$code"
    }
}
