/*
 * Seeds an in-memory database with two documents, one user's batch writing both, and the
 * BUILD_OVERLAYS marker. It then runs task types 16 and 14 and prints each overlay row as uid, key
 * and batch id.
 */
import firestore.async.TaskRunnable

fun main() {
    val db = local.SqlitePersistence("jdbc:sqlite::memory:")
    db.execute("INSERT INTO remote_documents VALUES (?, ?), (?, ?)", "rooms/a", "{}", "rooms/b", "{}")
    db.execute("INSERT INTO mutation_queues VALUES (?, ?, ?), (?, ?, ?)", "alice", 1, "rooms/a", "alice", 1, "rooms/b")
    db.execute("INSERT INTO data_migrations VALUES (?)", "BUILD_OVERLAYS")
    TaskRunnable(migration.MigrationManager(db), 16).run()
    TaskRunnable(common.TaskHolder(null, scheduling.AsyncQueue(), local.IndexBackfiller(db)), 14).run()
    db.query("SELECT uid || ' ' || document_key || ' ' || batch_id FROM document_overlays").forEachRow { println(it.getString(0)) }
}
