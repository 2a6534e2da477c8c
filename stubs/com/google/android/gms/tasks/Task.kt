// Stand-in for Play services' Tasks API (served only by Google's Maven): a task that a completion
// source finishes once, handing its result to the success listeners through their executors. The
// stand-in's tasks never fail, so failure listeners are kept but never called.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

object TaskExecutors {
    @JvmField
    val MAIN_THREAD: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}

class Task<T> internal constructor() {
    private var complete = false
    private var result: T? = null
    private val successListeners = ArrayList<Pair<Executor, OnSuccessListener<in T>>>()
    private val failureListeners = ArrayList<Pair<Executor, OnFailureListener>>()

    fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>): Task<T> {
        val done = synchronized(this) { complete.also { if (!it) successListeners += executor to listener } }
        @Suppress("UNCHECKED_CAST")
        if (done) executor.execute { listener.onSuccess(result as T) }
        return this
    }

    fun addOnFailureListener(executor: Executor, listener: OnFailureListener): Task<T> {
        synchronized(this) { failureListeners += executor to listener }
        return this
    }

    internal fun finish(value: T) {
        val listeners = synchronized(this) {
            check(!complete) { "Task is already complete" }
            result = value
            complete = true
            successListeners.toList().also { successListeners.clear() }
        }
        listeners.forEach { (executor, listener) -> executor.execute { listener.onSuccess(value) } }
    }
}

class TaskCompletionSource<T> {
    val task = Task<T>()

    fun setResult(result: T) = task.finish(result)
}
