/*
 * Wraps the typed Bundle.getParcelable overload of API 34 so that callers can pass a raw Class.
 */
package compat

import android.os.Bundle

object BundleApi34 {
    /** The typed lookup of API 34: null when the value is missing or of another type. */
    @Suppress("UNCHECKED_CAST")
    fun getParcelable(bundle: Bundle, key: String?, clazz: Class<*>): Any? =
        bundle.getParcelable(key, clazz as Class<Any>)
}
