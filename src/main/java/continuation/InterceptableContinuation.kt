/*
 * Holds a fixed context map and a slot for the interceptor's wrapper, which starts null.
 */
package continuation

import coroutine.ContinuationHandle

/** A continuation that keeps the wrapper its interceptor made for it, once it is made. */
open class InterceptableContinuation(private val context: Map<Any, Any>) : ContinuationHandle {
    var intercepted: ContinuationHandle? = null

    override fun context(): Map<Any, Any> = context
}
