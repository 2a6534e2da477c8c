package jobs

object JobStates {
    /** The job has its result but still waits for its children. */
    @JvmField val WAITING_CHILDREN = Any()

    /** A result that is itself a state marker, kept apart from the marker. */
    class Boxed(@JvmField val value: Any?)

    @JvmStatic
    fun unbox(state: Any?): Any? = if (state is Boxed) state.value else state
}
