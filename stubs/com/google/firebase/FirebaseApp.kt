// Stand-in for Firebase's FirebaseApp (served only by Google's Maven): one default app per
// application, holding the components that the project asks for (Installations).
package com.google.firebase

import android.content.Context
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.installations.FirebaseInstallationsApi

class FirebaseApp private constructor(val applicationContext: Context) {
    private val installations by lazy { FirebaseInstallations(applicationContext) }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T = when (type) {
        FirebaseInstallationsApi::class.java -> installations as T
        else -> throw IllegalArgumentException("No component for " + type.name)
    }

    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp {
            val application = context.applicationContext
            return default?.takeIf { it.applicationContext === application }
                ?: FirebaseApp(application).also { default = it }
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp = default
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")

        @JvmStatic
        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> =
            listOfNotNull(default?.takeIf { it.applicationContext === context.applicationContext })
    }
}
