// Stand-in for androidx.activity's ComponentActivity (served only by Google's Maven, not here): the
// activity result registry and the back dispatcher, over the platform's own result, permission and
// back calls.
package androidx.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

open class ComponentActivity : Activity() {
    val activityResultRegistry = ActivityResultRegistry(this)
    val onBackPressedDispatcher = OnBackPressedDispatcher { superOnBackPressed() }
    private var nextLocalKey = 0

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = activityResultRegistry.register("activity_rq#" + nextLocalKey++, contract, callback)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Unlike androidx, which also passes the permission names and falls back to the platform
     * handler when no entry matches, this stub sends only the grant results and never calls super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val data = Intent().putExtra(ActivityResultContracts.RequestPermission.EXTRA_GRANT_RESULTS, grantResults)
        activityResultRegistry.dispatchResult(requestCode, RESULT_OK, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    @Suppress("DEPRECATION")
    private fun superOnBackPressed() = super.onBackPressed()
}
