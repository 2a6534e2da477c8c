package suspension

enum class SuspendState {
    /** Returned in place of a value by a computation that suspended. */
    COROUTINE_SUSPENDED
}
