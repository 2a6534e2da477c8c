// Stand-in for Poolakey, Bazaar's billing library (not served here), and for the Bazaar store behind
// it, which is not rebuilt: the store holds no purchase (unpaid) until a test's own call adds one to
// `purchases`, a purchase opens the store's purchase screen for a result, and the connection comes
// up on the main thread, or fails when a test sets `connectFailure`.
package ir.cafebazaar.poolakey

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.callback.PurchaseQueryCallback
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.json.JSONObject

class Payment(private val context: Context, private val config: PaymentConfiguration) {

    fun connect(callback: ConnectionCallback.() -> Unit): Connection {
        val callbacks = ConnectionCallback().apply(callback)
        val connection = StoreConnection(callbacks)
        Handler(Looper.getMainLooper()).post {
            val failure = connectFailure
            if (failure != null) {
                connection.state = ConnectionState.FailedToConnect
                callbacks.failed(failure)
            } else {
                connection.state = ConnectionState.Connected
                callbacks.succeed()
            }
        }
        return connection
    }

    fun getPurchasedProducts(callback: PurchaseQueryCallback.() -> Unit) {
        PurchaseQueryCallback().apply(callback).succeed(synchronized(purchases) { purchases.toList() })
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val callbacks = ConsumeCallback().apply(callback)
        val owned = synchronized(purchases) { purchases.removeAll { it.purchaseToken == purchaseToken } }
        if (owned) callbacks.succeed() else callbacks.failed(IllegalStateException("not-owned"))
    }

    /** Opens the store's purchase screen; its answer carries the purchase as INAPP_PURCHASE_DATA. */
    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val callbacks = PurchaseCallback().apply(callback)
        val launcher = registry.register("payment_purchase", ActivityResultContracts.StartActivityForResult()) { result ->
            val json = result.data?.getStringExtra("INAPP_PURCHASE_DATA")
            when {
                result.resultCode == Activity.RESULT_CANCELED -> callbacks.canceled()
                result.resultCode != Activity.RESULT_OK || json == null ->
                    callbacks.failed(IllegalStateException("purchase failed: " + result.resultCode))
                else -> callbacks.succeed(
                    purchaseInfo(json, result.data?.getStringExtra("INAPP_DATA_SIGNATURE").orEmpty())
                )
            }
        }
        val intent = Intent("ir.cafebazaar.pardakht.PURCHASE").setPackage("com.farsitel.bazaar")
            .putExtra("packageName", context.packageName)
            .putExtra("productId", request.productId)
            .putExtra("payload", request.payload)
        try {
            launcher.launch(intent)
        } catch (e: Exception) {
            callbacks.failedToBegin(e)
        }
    }

    private fun purchaseInfo(json: String, signature: String): PurchaseInfo = JSONObject(json).let {
        PurchaseInfo(
            orderId = it.optString("orderId"),
            purchaseToken = it.optString("purchaseToken"),
            payload = it.optString("developerPayload"),
            packageName = it.optString("packageName"),
            purchaseTime = it.optLong("purchaseTime"),
            productId = it.optString("productId"),
            originalJson = json,
            dataSignature = signature
        )
    }

    private class StoreConnection(private val callbacks: ConnectionCallback) : Connection {
        @Volatile
        override var state: ConnectionState = ConnectionState.Disconnected

        /** Drops the connection, as when the store goes away, and says so to the disconnect callback. */
        override fun disconnect() {
            state = ConnectionState.Disconnected
            callbacks.disconnected()
        }
    }

    companion object {
        /** The purchases that the stand-in store holds: none until a test's own call adds them. */
        @JvmField
        val purchases = ArrayList<PurchaseInfo>()

        /** Set by a test's own call to make connections fail with it. */
        @JvmField
        @Volatile
        var connectFailure: Throwable? = null
    }
}

interface Connection {
    val state: ConnectionState
    fun disconnect()
}

sealed class ConnectionState {
    object Connected : ConnectionState()
    object FailedToConnect : ConnectionState()
    object Disconnected : ConnectionState()
}
