/*
 * Worker forwards runnables to an executor, and ServiceClient pairs a worker with a concurrent
 * queue of deferred runnables. Job.complete throws ClassCastException if state holds anything
 * other than a JobStatus.
 */
package service

import java.util.concurrent.*
import status.JobStatus

class Worker(private val executor: Executor) {
    fun post(task: Runnable) = executor.execute(task)
}

class ServiceClient(val worker: Worker) {
    val deferred = ConcurrentLinkedQueue<Runnable>()
}

class ServiceBinding(val client: ServiceClient)

fun interface PeriodicTask {
    fun tick()
}

class Job {
    var state: Any = JobStatus()
    fun complete() { (state as JobStatus).completed = true }
}

class TimeoutTask(var job: Job?, var callback: Runnable?)
