// Stand-in for Firebase Installations (served only by Google's Maven): the installation id is made
// on this device once, 22 URL-safe Base64 characters of random bytes, and stored for later calls.
package com.google.firebase.installations

import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.security.SecureRandom

interface FirebaseInstallationsApi {
    fun getId(): Task<String>
}

class FirebaseInstallations(private val context: Context) : FirebaseInstallationsApi {
    override fun getId(): Task<String> {
        val prefs = context.getSharedPreferences("com.google.firebase.installations", Context.MODE_PRIVATE)
        val id = synchronized(this) {
            prefs.getString("fid", null) ?: ByteArray(16).also { SecureRandom().nextBytes(it) }
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
                .also { prefs.edit().putString("fid", it).apply() }
        }
        return TaskCompletionSource<String>().also { it.setResult(id) }.task
    }
}
