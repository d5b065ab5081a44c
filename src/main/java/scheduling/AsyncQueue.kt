package scheduling

import common.TaskHolder
import firestore.async.TaskRunnable
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import util.Assert

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

class AsyncQueue {
    @Volatile private var thread: Thread? = null
    private val service = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).also { it.isDaemon = true; thread = it } }
    val executor: Executor = service

    fun enqueueAfterDelay(timerId: TimerId, delayMs: Long, task: Runnable): TaskHolder {
        val holder = TaskHolder(task, null, this)
        holder.second = service.schedule(TaskRunnable(holder, 20), delayMs, TimeUnit.MILLISECONDS)
        return holder
    }

    fun verifyIsCurrentThread() = Assert.check("Not on the AsyncQueue's thread", Thread.currentThread() === thread)
}
