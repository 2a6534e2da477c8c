// Stand-in for androidx.activity.result (Google's Maven only): the registry gives each key a request
// code, its launcher starts the contract's request, and the activity hands the answer back here.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.contract.ActivityResultContract

fun interface ActivityResultCallback<in O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}

class ActivityResult(val resultCode: Int, val data: Intent?)

class IntentSenderRequest(
    val intentSender: IntentSender,
    val fillInIntent: Intent?,
    val flagsMask: Int,
    val flagsValues: Int
)

class ActivityResultRegistry(private val activity: Activity) {
    private val codes = HashMap<String, Int>()
    private val entries = HashMap<Int, Pair<ActivityResultContract<*, *>, ActivityResultCallback<*>>>()
    private var nextCode = 0x1000

    fun <I, O> register(
        key: String,
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> {
        val code = codes.getOrPut(key) { nextCode++ }
        entries[code] = contract to callback
        return object : ActivityResultLauncher<I>() {
            /**
             * Unlike androidx, which throws IllegalStateException when an unregistered launcher is
             * launched, this still starts the request with the removed code, and dispatchResult
             * then drops its result.
             */
            override fun launch(input: I) = contract.launch(activity, code, input)

            override fun unregister() {
                entries.remove(code)
                codes.remove(key)
            }
        }
    }

    /** Delivers a result to the callback registered under the request code; false when none is. */
    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val (contract, callback) = entries[requestCode] ?: return false
        @Suppress("UNCHECKED_CAST")
        (callback as ActivityResultCallback<Any?>).onActivityResult(contract.parseResult(resultCode, data))
        return true
    }
}
