/*
 * Callable that backfills index entries and returns how many it inserted.
 */
package tasks

import java.util.concurrent.Callable
import local.IndexBackfiller

class StoreTask(private val store: IndexBackfiller, taskType: Int) : Callable<Int> {
    override fun call() = store.backfill()
}
