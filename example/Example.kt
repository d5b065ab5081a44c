import common.TaskHolder
import firestore.async.TaskRunnable
import local.IndexBackfiller
import local.SqlitePersistence
import migration.MigrationManager
import scheduling.AsyncQueue

// Rebuilds one user's overlays (task 16), backfills the index (task 14) and prints the overlays.
fun main() {
    val db = SqlitePersistence("jdbc:sqlite::memory:")
    for (key in listOf("rooms/a", "rooms/b")) {
        db.execute("INSERT INTO remote_documents VALUES (?, ?)", key, "{}")
        db.execute("INSERT INTO mutation_queues VALUES (?, ?, ?)", "alice", 1, key)
    }
    db.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
    TaskRunnable(MigrationManager(db), 16).run()
    val backfill = TaskHolder(null, AsyncQueue(), IndexBackfiller(db))
    TaskRunnable(backfill, 14).run()
    (backfill.first as TaskHolder).cancel() // the next backfill, a minute from now, is not needed
    db.query("SELECT uid, document_key, batch_id FROM document_overlays")
        .forEachRow { println("overlay: ${it.getString(0)} ${it.getString(1)} batch ${it.getString(2)}") }
}
