/*
 * AbstractStream carries a state, a backoff whose reset zeroes the delay, and an optional pending
 * health-check holder. OnlineStateTracker keeps an integer state and at most one pending timer.
 */
package remote

import common.TaskHolder
import logging.Logger
import scheduling.AsyncQueue

class RemoteStore(val datastore: MutableMap<String, String>)

enum class StreamState { Initial, Open, Healthy }

class Backoff {
    var currentDelayMs = 0L
    fun reset() { currentDelayMs = 0L }
}

open class AbstractStream(val asyncQueue: AsyncQueue) {
    var state = StreamState.Initial
    val backoff = Backoff()
    var healthCheck: TaskHolder? = null
    companion object { const val HEALTH_CHECK_TIMEOUT_MS = 10_000L }
}

// The health check firing: a stream still open is healthy.
class StreamRunnable(val stream: AbstractStream, taskType: Int) : Runnable {
    override fun run() {
        stream.healthCheck = null
        if (stream.state == StreamState.Open) stream.state = StreamState.Healthy
    }
}

class OnlineStateTracker {
    var state = 0
    var onlineStateTimer: TaskHolder? = null
    fun reportWarning(message: String) = Logger.log(2, "OnlineStateTracker", "%s", message)
    fun transitionTo(newState: Int) {
        // The pending timer is cancelled before the state changes, so it cannot fire against the
        // new state.
        onlineStateTimer?.cancel()
        onlineStateTimer = null
        state = newState
    }
}
