package jobs

import java.util.concurrent.Executor

/** Runs the blocks of the continuations it intercepts on its executor. */
open class Dispatcher(private val executor: Executor) {
    fun dispatch(block: Runnable) = executor.execute(block)
}
