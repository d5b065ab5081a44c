/*
 * Holders for task targets; GarbageCollectionScheduler bundles store, collector and queue with a
 * run flag and the pending collection task.
 */
package support

import common.TaskHolder
import io.flutter.embedding.engine.FlutterEngine
import local.*
import scheduling.AsyncQueue

class EngineLoader(val engine: FlutterEngine)

class GarbageCollectionScheduler(val localStore: LocalStore, val garbageCollector: GarbageCollector, val asyncQueue: AsyncQueue) {
    var hasRun = false
    var gcTask: TaskHolder? = null
}
