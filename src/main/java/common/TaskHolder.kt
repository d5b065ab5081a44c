package common

import java.util.concurrent.ScheduledFuture

// As a delayed task: (task, its future, the AsyncQueue).
class TaskHolder(var first: Any?, var second: Any?, var third: Any?) {
    /**
     * A run already started still finishes; later calls do nothing.
     */
    fun cancel() {
        (second as? ScheduledFuture<*>)?.cancel(false)
        second = null
    }
}
