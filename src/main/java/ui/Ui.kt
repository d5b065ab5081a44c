/*
 * ActivityCallbacks.execute runs each callback in list order; PendingAction holds one nullable
 * runnable.
 */
package ui

class PendingAction(var action: Runnable?)

class ActivityCallbacks {
    val callbacks = ArrayList<Runnable>()
    companion object {
        @JvmStatic fun execute(c: ActivityCallbacks) = c.callbacks.forEach { it.run() }
    }
}
