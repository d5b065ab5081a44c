/*
 * Executor that queues each submitted task, then hands the wrapped executor one type-1
 * TaskRunnable built on itself, exposing tasks and the active flag.
 */
package concurrency

import firestore.async.TaskRunnable
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicBoolean

class SerialExecutor(val executor: Executor) : Executor {
    val tasks = ConcurrentLinkedQueue<Runnable>()
    val active = AtomicBoolean()
    override fun execute(task: Runnable) {
        tasks.add(task)
        executor.execute(TaskRunnable(this, 1))
    }
}
