// Stand-in for Google Play services' tasks: a Task that has already finished.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

/**
 * Constructible and already finished here; Play services' Task is abstract.
 */
class Task<T>(result: T?, private val exception: Exception? = null) {
    val isSuccessful get() = exception == null
    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>) = apply { executor.execute { listener.onComplete(this) } }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
