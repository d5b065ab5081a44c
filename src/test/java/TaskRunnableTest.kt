/*
 * Each test runs TaskRunnable on a target object and a type number, then asserts the effect on the
 * shown classes, so these expectations define what each type must do. The tests share a
 * process-wide standard error redirected into log, and each instance owns one AsyncQueue. Steps
 * that need the queue's thread are ordered with latches or with work submitted to its single
 * executor.
 */
import androidx.lifecycle.*
import androidx.lifecycle.Lifecycle.State.*
import com.google.firebase.storage.y_2
import common.TaskHolder
import firestore.async.*
import java.io.*
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.*
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.test.*
import local.*
import remote.*
import scheduling.*
import service.*
import status.JobStatus
import ui.*

class TaskRunnableTest {
    // Redirects standard error for the whole process and never restores it, so Logger output is
    // checked through log.
    private val log = ByteArrayOutputStream().also { System.setErr(PrintStream(it)) }
    private val queue = AsyncQueue()

    private fun run(obj: Any?, taskType: Int) = TaskRunnable(obj, taskType).run()

    @Test fun callsReachTheCallersParts() { // tasks 0, 2, 4, 7, 9, 12, 13
        val got = ArrayList<Any?>()
        run(OperationHandler { got += it }, 0)
        run(messaging.Reply { got += it }, 4)
        run(PeriodicTask { got += 0 }, 12)
        run(ActivityCallbacks().apply { callbacks += listOf(Runnable { got += 1 }, Runnable { got += 2 }) }, 7)
        // The worker's executor records "worker" and then runs the task inline, so the order of
        // the deferred tasks shows up in got.
        val client = ServiceClient(Worker { got += "worker"; it.run() })
        client.deferred += listOf(Runnable { got += 3 }, Runnable { got += 4 })
        run(ServiceBinding(client), 13)
        // Handlers receive null, the tick adds 0, callbacks run in list order, the worker is used
        // once, and then the deferred tasks drain in FIFO order.
        assertEquals(listOf<Any?>(null, null, 0, 1, 2, "worker", 3, 4), got)
        assertTrue(io.flutter.embedding.engine.FlutterEngine().also { run(support.EngineLoader(it), 2) }.flutterJNI.fontManagerPrefetched)
        assertEquals(false, io.flutter.plugin.platform.j_2().also { run(it, 9) }.value)
    }

    @Test fun serialExecutorRunsEachTaskOnceInOrderOneAtATime() {
        val serial = concurrency.SerialExecutor(Executors.newFixedThreadPool(4))
        val ran = ConcurrentLinkedQueue<Int>()
        val busy = AtomicInteger()
        val done = CountDownLatch(200)
        repeat(4) { t -> thread { repeat(50) { i -> serial.execute {
            // Records -1 if two tasks are in flight at once; otherwise it records t*100+i, e.g.
            // 207 for thread 2's eighth task.
            ran += if (busy.incrementAndGet() > 1) -1 else t * 100 + i
            busy.decrementAndGet()
            done.countDown()
        } } } }
        assertTrue(done.await(9, TimeUnit.SECONDS))
        // sortedBy is stable, so grouping by producer keeps each producer's run order. Equality
        // proves every task ran exactly once, in submission order, with no overlap.
        assertEquals((0..3).flatMap { t -> (0..49).map { t * 100 + it } }, ran.sortedBy { it / 100 })
    }

    @Test fun failingTasksThrowTheRightErrors() { // tasks 3, 19
        assertFailsWith<NullPointerException> { run(SimpleEntry(null, 1), 3) }
        assertFailsWith<ClassCastException> { run(SimpleEntry(1, 1), 3) }
        val oom = OutOfMemoryError()
        // The thrown OutOfMemoryError carries the given one as its cause, while any other Error
        // arrives wrapped in a RuntimeException.
        assertSame(oom, assertFailsWith<OutOfMemoryError> { run(oom, 19) }.cause)
        assertIs<Error>(assertFailsWith<RuntimeException> { run(Error(), 19) }.cause)
    }

    @Test fun lifecycleActionsAndStorageTasks() { // tasks 5, 6, 8
        fun owner(a: Int, b: Int) = F_2().apply { f.currentState = RESUMED; this.a = a; this.b = b; run(this, 5) }
        val both = owner(0, 0)
        // With a and b both zero the owner drops to CREATED and sets c and d. a=1 leaves it
        // STARTED, and b=1 leaves it RESUMED.
        assertEquals(listOf(CREATED, true, true), listOf(both.f.currentState, both.c, both.d))
        assertEquals(STARTED, owner(1, 0).f.currentState)
        assertEquals(RESUMED, owner(0, 1).f.currentState)
        var runs = 0
        // The second run does nothing, because the action ran once and was cleared.
        val action = PendingAction { runs++ }.also { run(it, 6); run(it, 6) }
        lateinit var storage: y_2
        // The body adds 10 only while unfinished, so runs reaching 11 shows it ran before finished
        // was set.
        storage = y_2 { if (!storage.finished) runs += 10 }
        run(storage, 8)
        assertEquals(listOf(11, null, true), listOf(runs, action.action, storage.finished))
        val throwing = PendingAction { error("fails") }
        val failing = y_2 { error("fails") }
        assertFails { run(throwing, 6) }
        assertFails { run(failing, 8) }
        // A throwing action stays pending, while a throwing storage task is still marked finished.
        assertTrue(throwing.action != null && failing.finished)
    }

    @Test fun transactionCommitsOnTheQueueOnlyWhenItsTaskSucceeds() {
        val datastore = HashMap<String, String>()
        val gate = CountDownLatch(1)
        // Blocks the queue's only thread, so completion listeners posted there must wait and
        // nothing can commit before the gate opens.
        queue.executor.execute { gate.await() }
        for (failure in listOf(null, Exception())) {
            // Writes the key "null" or the exception's text; the task fails exactly when failure
            // is non-null.
            val update = functions.UpdateFunction { it.set("$failure", "v"); com.google.android.gms.tasks.Task(null, failure) }
            run(transactions.TransactionRunner(RemoteStore(datastore), update, queue), 10)
        }
        assertEquals(mapOf(), datastore)
        gate.countDown()
        // Queued behind the listeners on the single thread, so this returns only after they have
        // run.
        CompletableFuture.runAsync({}, queue.executor).get()
        assertEquals(mapOf("null" to "v"), datastore)
    }

    @Test fun timeoutCompletesOnlyAnOpenJob() {
        val open = TimeoutTask(Job()) {}.also { run(it, 11) }
        val cancelled = Job().apply { (state as JobStatus).cancelled = true }.also { run(TimeoutTask(it, null), 11) }
        val noJob = TimeoutTask(null) {}.also { run(it, 11) }
        val completed = listOf(open.job!!, cancelled).map { (it.state as JobStatus).completed }
        // An open job completes and its callback clears, and a cancelled job stays incomplete.
        // With no job, the callback still clears.
        assertEquals(listOf(true, false, null, null), completed + open.callback + noJob.callback)
    }

    @Test fun storeTasksBackfillRebuildOverlaysAndCollect() { // tasks 14, 16, 15
        val db = SqlitePersistence("jdbc:sqlite::memory:")
        fun rows(sql: String) = ArrayList<String>().also { r -> db.query(sql).forEachRow { r += it.getString(0) } }
        db.execute("INSERT INTO remote_documents VALUES (?, ?), (?, ?)", "a", "{}", "b", "{}")
        // u1 writes a in batches 1 and 2, and u2 writes a in batch 3; b has no mutations.
        db.execute("INSERT INTO mutation_queues VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", "u1", 1, "a", "u1", 2, "a", "u2", 3, "a")
        db.execute("INSERT INTO index_entries VALUES (?)", "a")
        // Type 14 backfills, then leaves a new holder in first whose second slot is the future of
        // the next scheduled run.
        val next = TaskHolder(null, queue, IndexBackfiller(db)).also { run(it, 14) }.first as TaskHolder
        assertContains(log.toString(), "Documents written: 1")
        assertEquals(listOf("a", "b"), rows("SELECT * FROM index_entries ORDER BY 1"))
        // Read before cancel, since cancel nulls second.
        val future = next.second as Future<*>
        next.cancel()
        assertTrue(future.isCancelled)
        val overlays = "SELECT uid || document_key || batch_id FROM document_overlays ORDER BY 1"
        run(migration.MigrationManager(db), 16)
        assertEquals(listOf(), rows(overlays))
        db.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
        run(migration.MigrationManager(db), 16)
        // Each user's newest batch on a wins, giving u1a2 and u2a3, and the marker row is
        // consumed.
        assertEquals(listOf("u1a2", "u2a3"), rows(overlays) + rows("SELECT * FROM data_migrations"))
        fun scheduler() = support.GarbageCollectionScheduler(LocalStore(db), GarbageCollector(), queue)
        val gc = scheduler().also { run(it, 15) }
        // b is referenced by no mutation row, so collection deletes it.
        assertEquals(listOf("a"), rows("SELECT document_key FROM remote_documents"))
        assertTrue(gc.hasRun && gc.gcTask != null)
        db.execute("DROP TABLE mutation_queues")
        val failing = scheduler()
        // With mutation_queues gone the DELETE throws, and the scheduler neither records a run nor
        // schedules another.
        assertFails { run(failing, 15) }
        assertTrue(!failing.hasRun && failing.gcTask == null)
    }

    @Test fun timersOfStreamsOnlineStateAndTheQueue() { // tasks 17, 18, 20
        val stream = AbstractStream(queue).apply { backoff.currentDelayMs = 500 }
        run(observers.StreamObserver(stream), 17)
        val check = stream.healthCheck
        run(observers.StreamObserver(stream), 17)
        // Opening resets the backoff to 0 and schedules one health check, and a second open keeps
        // that same holder.
        assertEquals(listOf(StreamState.Open, 0L, check), listOf(stream.state, stream.backoff.currentDelayMs, stream.healthCheck))
        CompletableFuture.runAsync(TaskRunnable(check, 20), queue.executor).get()
        assertEquals(listOf(StreamState.Healthy, null), listOf(stream.state, stream.healthCheck))
        // State 1 becomes 3 with a warning logged, while a tracker in state 0 throws
        // IllegalStateException.
        val tracker = OnlineStateTracker().apply { state = 1 }.also { run(it, 18) }
        assertContains(log.toString(), "Backend didn't respond")
        assertEquals(3, tracker.state)
        assertFailsWith<IllegalStateException> { run(OnlineStateTracker(), 18) }
        val runs = ArrayList<Thread>()
        val last = CompletableFuture<Thread>()
        queue.enqueueAfterDelay(TimerId.INDEX_BACKFILL, 50) { runs += Thread.currentThread() }.cancel()
        queue.enqueueAfterDelay(TimerId.INDEX_BACKFILL, 99) { runs += Thread.currentThread() }
        queue.enqueueAfterDelay(TimerId.INDEX_BACKFILL, 99) { last.complete(Thread.currentThread()) }
        // The cancelled task never runs. The two equal-delay tasks run in submission order on one
        // thread, so runs holds exactly last's thread.
        assertEquals(listOf(last.get(9, TimeUnit.SECONDS)), runs)
    }
}
