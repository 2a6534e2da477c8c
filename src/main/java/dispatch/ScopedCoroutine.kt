package dispatch

import jobs.JobStates

/** A coroutine whose completion waits for its children. */
open class ScopedCoroutine<T> {
    /** Children still running; while there are any, completing leaves the coroutine waiting. */
    @JvmField var activeChildren = 0
    @JvmField var state: Any? = null

    /** Proposes the final state: WAITING_CHILDREN while children run, else the state, boxed if it
     * could be taken for a state marker. */
    fun tryComplete(proposed: Any?): Any? {
        state = if (proposed === JobStates.WAITING_CHILDREN || proposed is JobStates.Boxed) JobStates.Boxed(proposed) else proposed
        return if (activeChildren > 0) JobStates.WAITING_CHILDREN else state
    }
}
