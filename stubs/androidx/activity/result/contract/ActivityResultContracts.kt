// Stand-in for androidx.activity.result.contract (Google's Maven only): each contract starts its
// request through the platform call that the real one leads to, and reads the answer back.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: Activity, requestCode: Int, input: I)
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        @Suppress("DEPRECATION")
        override fun launch(activity: Activity, requestCode: Int, input: Intent) =
            activity.startActivityForResult(input, requestCode)

        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class StartIntentSenderForResult : ActivityResultContract<IntentSenderRequest, ActivityResult>() {
        @Suppress("DEPRECATION")
        override fun launch(activity: Activity, requestCode: Int, input: IntentSenderRequest) =
            activity.startIntentSenderForResult(
                input.intentSender, requestCode, input.fillInIntent, input.flagsMask, input.flagsValues, 0
            )

        override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: Activity, requestCode: Int, input: String) =
            activity.requestPermissions(arrayOf(input), requestCode)

        /**
         * Unlike androidx, which returns false whenever resultCode is not RESULT_OK, this stub
         * ignores resultCode and reads only the first grant result.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            intent?.getIntArrayExtra(EXTRA_GRANT_RESULTS)?.firstOrNull() == PackageManager.PERMISSION_GRANTED

        companion object {
            const val EXTRA_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
        }
    }
}
