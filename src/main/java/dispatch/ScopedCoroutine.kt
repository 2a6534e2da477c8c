/*
 * Decides the state that a finishing coroutine moves to, from the number of running children that
 * callers keep.
 */
package dispatch

import jobs.JobStates

/** A coroutine whose completion waits for its children. */
open class ScopedCoroutine<T> {
    /** Children still running; while there are any, completing leaves the coroutine waiting. */
    @JvmField var activeChildren = 0

    /** The state that completing with `proposed` gives: WAITING_CHILDREN while children run, else
     * the proposed state, boxed when it could be taken for a state marker. */
    fun tryComplete(proposed: Any?): Any? = when {
        // With 2 children running, any proposed state gives WAITING_CHILDREN.
        activeChildren > 0 -> JobStates.WAITING_CHILDREN
        // Boxing keeps the marker or an existing box from being taken as a state: Boxed(x)
        // proposed becomes Boxed(Boxed(x)).
        proposed === JobStates.WAITING_CHILDREN || proposed is JobStates.Boxed -> JobStates.Boxed(proposed)
        else -> proposed
    }
}
