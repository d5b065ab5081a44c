/*
 * Dispatches one of twenty fixed actions, chosen by an integer code, against a single untyped
 * object that is cast to the type that action expects. Several actions re-create a TaskRunnable
 * with their own code and hand it to a queue, so one action can run again later or drain work step
 * by step. Any code outside 0 to 19 goes to the else branch. A wrong pairing of code and object
 * type fails at run time with a ClassCastException.
 */
package firestore.async

import com.google.android.gms.tasks.Task

import status.JobStatus

import java.util.concurrent.ScheduledFuture

import service.ServiceBinding
import service.ServiceClient
import service.PeriodicTask

// Runs one of several small tasks on the given object; taskType picks the task.
class TaskRunnable(@JvmField val obj: Any?, @JvmField val taskType: Int) : Runnable {

    // The third argument is not kept.
    constructor(taskType: Int, obj: Any?, extra: Any?) : this(obj, taskType)

    /**
     * The cast in each branch is unchecked until it runs, so the caller must pair each taskType
     * with an object of the matching class.
     */
    override fun run() {
        when (taskType) {
            0 -> (obj as OperationHandler).handle(null)
            1 -> {
                val h = obj as concurrency.SerialExecutor
                val executor = h.executor
                val queue = h.tasks
                val isRunning = h.active
                // Only a runner that flips the flag from false to true does work; any other runner
                // returns at once, because the flag holder re-posts itself while tasks remain, so
                // queued tasks never run at the same time.
                if (isRunning.compareAndSet(false, true)) {
                    try {
                        // Each pass runs at most one queued task, and poll returns null on an
                        // empty queue, so an empty queue is a no-op.
                        val r = queue.poll()
                        r?.run()
                    } finally {
                        // Releasing the flag in finally keeps a throwing task from leaving the
                        // queue locked for good.
                        isRunning.set(false)
                        if (!queue.isEmpty()) {
                            // For example, with three tasks queued this runs one, sees two left
                            // and posts a new pass, giving three passes in a chain.
                            executor.execute(TaskRunnable(h, 1))
                        }
                    }
                }
            }
            2 -> {
                val c = obj as support.EngineLoader
                c.engine.flutterJNI.prefetchDefaultFontManager()
            }
            3 -> {
                // The key is only checked for null; this task always fails.
                (obj as Map.Entry<*, *>).key!!
                throw ClassCastException()
            }
            4 -> (obj as messaging.Reply).send(null)
            5 -> {
                val f = obj as androidx.lifecycle.F_2
                val e = f.f
                // ON_PAUSE is sent only when b is zero, and it sets c, which the ON_STOP check
                // below needs; so the two events can go out in order within one run.
                if (f.b == 0) {
                    f.c = true
                    e.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_PAUSE)
                }
                if (f.a == 0 && f.c) {
                    e.handleLifecycleEvent(androidx.lifecycle.Lifecycle.Event.ON_STOP)
                    f.d = true
                }
            }
            6 -> {
                val g = obj as ui.PendingAction
                val r = g.action
                if (r != null) {
                    r.run()
                    // Clearing the action after it runs means a second run of this task does
                    // nothing.
                    g.action = null
                }
            }
            7 -> ui.ActivityCallbacks.execute(obj as ui.ActivityCallbacks)
            8 -> {
                val task = obj as com.google.firebase.storage.y_2
                try {
                    // a() still runs when k() throws.
                    task.k()
                } finally {
                    task.a()
                }
            }
            9 -> (obj as io.flutter.plugin.platform.j_2).c(false)
            10 -> {
                val f = obj as transactions.TransactionRunner
                val client = f.remoteStore as remote.RemoteStore
                // The transaction is built fresh from the datastore on every run, and the listener
                // gets that same instance so it can finish or retry it once the update function's
                // task completes.
                val transaction = transactions.Transaction(client.datastore)
                ((f.updateFunction as functions.UpdateFunction).apply(transaction) as Task<Any>)
                    .addOnCompleteListener(
                        (f.asyncQueue as scheduling.AsyncQueue).executor,
                        callbacks.TaskListener(6, f, transaction)
                    )
            }
            11 -> {
                val i = obj as service.TimeoutTask
                val job = i.job
                if (job != null) {
                    val jobState = job.state as JobStatus
                    // A job that is already cancelled or finished is left alone; the callback is
                    // cleared in either case.
                    if (!jobState.cancelled && !jobState.completed) {
                        job.complete()
                    }
                }
                i.callback = null
            }
            12 -> (obj as PeriodicTask).tick()
            13 -> {
                val client: ServiceClient = (obj as ServiceBinding).client
                // The work is posted to the client's worker rather than run on this thread.
                client.worker.post(DeferredRunnable(client, 18))
            }
            14 -> {
                val k = obj as common.TaskHolder
                val store = k.third as local.IndexBackfiller
                // The backfill runs inside one persistence transaction and returns the count of
                // documents written, which is logged.
                val written = store.persistence.runTransaction("Backfill Indexes", tasks.StoreTask(store, 11)) as Int
                logging.Logger.log(1, "IndexBackfiller", "Documents written: %s", written)
                // The handle is stored in first so the next backfill can be cancelled.
                k.first = (k.second as scheduling.AsyncQueue).enqueueAfterDelay(
                    scheduling.TimerId.INDEX_BACKFILL, local.IndexBackfiller.BACKFILL_DELAY,
                    TaskRunnable(k, 14) // Self-scheduling
                )
            }
            15 -> {
                val m = obj as support.GarbageCollectionScheduler
                val localStore = m.localStore
                val collector = m.garbageCollector
                localStore.persistence.runTransaction("Collect garbage", actions.StoreAction(5, localStore, collector))
                // hasRun is set before the next pass is queued, and gcTask keeps that pass's
                // handle so it can be cancelled.
                m.hasRun = true
                m.gcTask = m.asyncQueue.enqueueAfterDelay(
                    scheduling.TimerId.GARBAGE_COLLECTION, local.GarbageCollector.COLLECTION_DELAY,
                    TaskRunnable(m, 15) // Self-scheduling
                )
            }
            16 -> {
                val c = obj as migration.MigrationManager
                // The array is a mutable holder the row callback can write into.
                val migrated = arrayOf(false)
                val db = c.persistence
                db.query("SELECT migration_name FROM data_migrations").forEachRow(local.RowCallback(migrated, 1))

                // Overlays are rebuilt only when migrated[0] was set by the row callback.
                if (migrated[0]) {
                    // The set drops duplicate user IDs.
                    val uids = HashSet<String>()
                    val cursor = db.query("SELECT DISTINCT uid FROM mutation_queues").openCursor()
                    cursor.use {
                        while (it.moveToNext()) {
                            uids.add(it.getString(0))
                        }
                    }

                    val documentCache = db.remoteDocumentCache
                    for (uid in uids) {
                        val user = auth.User(uid)
                        val mutationQueue = db.mutationQueue(user, db.indexManager(user))
                        val userMutatedKeys = HashSet<Any?>()
                        val batches = mutationQueue.allBatches()
                        for (batch in batches) {
                            // Keys touched by every batch of this user are merged into one set, so
                            // each document is recalculated once.
                            userMutatedKeys.addAll(batch.keys())
                        }
                        val overlays = db.overlayCache(user)
                        LocalDocumentsView(documentCache, mutationQueue, overlays, db.indexManager(user), 14)
                            .recalculateOverlays(documentCache.getAll(userMutatedKeys))
                    }

                    // Deleting the migration row keeps this rebuild from running again.
                    db.execute("DELETE FROM data_migrations WHERE migration_name = ?", "BUILD_OVERLAYS")
                }
            }
            17 -> {
                val d = obj as observers.StreamObserver
                val stream = d.stream
                logging.Logger.log(1, stream.javaClass.simpleName, "(%x) Stream is open", System.identityHashCode(stream))
                stream.state = remote.StreamState.Open
                stream.backoff.reset()
                // A health check is queued only when none is pending, so reopening does not stack
                // timers.
                if (stream.healthCheck == null) {
                    stream.healthCheck = stream.asyncQueue.enqueueAfterDelay(
                        scheduling.TimerId.HEALTH_CHECK_TIMEOUT,
                        remote.AbstractStream.HEALTH_CHECK_TIMEOUT_MS,
                        remote.StreamRunnable(stream, 1)
                    )
                }
            }
            18 -> {
                val u = obj as remote.OnlineStateTracker
                // The timer handle is cleared first because this is the timer firing.
                u.onlineStateTimer = null
                // The tracker must still be in state 1 here.
                util.Assert.check("Timer should be canceled if we transitioned to a different state.", u.state == 1)
                u.reportWarning("Backend didn't respond within 10 seconds\n")
                u.transitionTo(3)
            }
            19 -> {
                val throwable = obj as Throwable
                // An OutOfMemoryError is rethrown as a new OutOfMemoryError with the original as
                // its cause, so it stays an Error; anything else is wrapped in a RuntimeException.
                if (throwable is OutOfMemoryError) {
                    val newError = OutOfMemoryError("Firestore (26.0.2) ran out of memory. Check your queries to make sure they are not loading an excessive amount of data.")
                    newError.initCause(throwable)
                    throw newError
                } else {
                    throw RuntimeException("Internal error in Cloud Firestore (26.0.2).", throwable)
                }
            }
            else -> {
                val k = obj as common.TaskHolder
                (k.third as scheduling.AsyncQueue).verifyIsCurrentThread()
                val future = k.second as ScheduledFuture<*>?
                if (future != null) {
                    k.cancel()
                    (k.first as Runnable).run()
                }
            }
        }
    }
}
