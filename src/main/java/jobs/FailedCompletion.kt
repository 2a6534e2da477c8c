package jobs

/** A job's final state when it failed; `handled` tells whether the failure was already reported. */
class FailedCompletion(@JvmField val cause: Throwable, handled: Boolean) {
    @JvmField var handled = handled
}
