/*
 * Declares the continuation contract and the key that names the dispatcher in a context map.
 */
package coroutine

/** A suspended computation, and the context (its elements by key) that it resumes in. */
interface ContinuationHandle {
    fun context(): Map<Any, Any>
}

object Interceptor {
    /** The key under which a context holds the dispatcher that its continuations go through. */
    object KEY
}
