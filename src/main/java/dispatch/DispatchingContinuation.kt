/*
 * Pairs a continuation with a dispatcher, and reads the wrapped continuation's context afresh on
 * every call.
 */
package dispatch

import coroutine.ContinuationHandle
import jobs.Dispatcher

/** A continuation that resumes through its dispatcher, in the context of the one it wraps. */
class DispatchingContinuation<T>(
    @JvmField val dispatcher: Dispatcher,
    @JvmField val continuation: ContinuationHandle
) : ContinuationHandle {
    override fun context(): Map<Any, Any> = continuation.context()
}
