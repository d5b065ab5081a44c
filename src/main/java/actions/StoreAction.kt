/*
 * Callable that returns how many documents one garbage collection deletes from the store.
 */
package actions

import java.util.concurrent.Callable
import local.*

class StoreAction(actionType: Int, private val store: LocalStore, private val collector: GarbageCollector) : Callable<Int> {
    override fun call() = collector.collect(store)
}
