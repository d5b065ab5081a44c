/*
 * Scheduler on one daemon thread. Each delayed task is wrapped in a TaskHolder whose second slot
 * holds the ScheduledFuture, so cancel can stop the task before it fires.
 */
package scheduling

import common.TaskHolder
import firestore.async.TaskRunnable
import java.util.concurrent.*
import util.Assert

enum class TimerId { INDEX_BACKFILL, GARBAGE_COLLECTION, HEALTH_CHECK_TIMEOUT }

class AsyncQueue {
    @Volatile private var thread: Thread? = null
    /**
     * The factory records the thread it creates so verifyIsCurrentThread can compare identities;
     * being a daemon, the thread does not keep the JVM alive.
     */
    val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r).also { it.isDaemon = true; thread = it } }
    fun enqueueAfterDelay(timerId: TimerId, delayMs: Long, task: Runnable) = TaskHolder(task, null, this).apply {
        second = executor.schedule(TaskRunnable(this, 20), delayMs, TimeUnit.MILLISECONDS)
    }

    fun verifyIsCurrentThread() = Assert.check("Not on the AsyncQueue's thread", Thread.currentThread() === thread)
}
