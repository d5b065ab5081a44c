/*
 * Wraps one JDBC connection: the constructor creates the tables, query and execute bind positional
 * arguments, and the small helper classes issue their SQL through them. runTransaction brackets a
 * callable with BEGIN and then COMMIT or ROLLBACK. Backfill and collection are single statements
 * that return row counts.
 */
package local

import auth.User
import java.io.Closeable
import java.sql.*
import java.util.concurrent.Callable
import java.util.function.Consumer
import model.MutationBatch
import transactions.TransactionRunner

class SqlitePersistence(url: String) {
    /**
     * Declared before the init block, because initializers run in order and init calls execute;
     * placed after it, connection would still be null.
     */
    private val connection = DriverManager.getConnection(url)
    val remoteDocumentCache = RemoteDocumentCache(this)

    init {
        // IF NOT EXISTS lets an existing database be reopened. The (uid, document_key) key keeps
        // one overlay per user and document.
        for (table in listOf(
            "data_migrations (migration_name TEXT PRIMARY KEY)",
            "mutation_queues (uid TEXT, batch_id INTEGER, document_key TEXT)",
            "remote_documents (document_key TEXT PRIMARY KEY, contents TEXT)",
            "document_overlays (uid TEXT, document_key TEXT, batch_id INTEGER, PRIMARY KEY (uid, document_key))",
            "index_entries (document_key TEXT PRIMARY KEY)"
        )) execute("CREATE TABLE IF NOT EXISTS $table")
    }

    /**
     * The statement is prepared here but runs only when a cursor opens, and closing that cursor
     * closes the statement.
     */
    fun query(sql: String, vararg args: Any?) = Query(prepare(sql, args))
    fun execute(sql: String, vararg args: Any?): Int = prepare(sql, args).use { it.executeUpdate() }
    private fun prepare(sql: String, args: Array<out Any?>) =
        connection.prepareStatement(sql).apply { args.forEachIndexed { i, arg -> setObject(i + 1, arg) } }

    fun runTransaction(action: String, operation: Callable<*>): Any? {
        execute("BEGIN")
        try {
            // COMMIT runs only after call returns. A failure in either the call or COMMIT reaches
            // the catch, which rolls back and rethrows.
            return operation.call().also { execute("COMMIT") }
        } catch (e: Exception) {
            execute("ROLLBACK")
            throw e
        }
    }

    fun indexManager(user: User) = IndexBackfiller(this)
    fun overlayCache(user: User) = OverlayCache(this, user)
    /**
     * Builds a runner only for its batch list. Rows are grouped in a map sorted by batch id, so
     * rows (2,a),(1,a) yield batch 1 then batch 2, the order recalculateOverlays relies on.
     */
    fun mutationQueue(user: User, indexManager: IndexBackfiller) = TransactionRunner(null, null, null).apply {
        val keys = sortedMapOf<Int, MutableSet<String>>()
        query("SELECT batch_id, document_key FROM mutation_queues WHERE uid = ?", user.uid)
            .forEachRow { keys.getOrPut(it.getString(0).toInt()) { HashSet() }.add(it.getString(1)) }
        keys.mapTo(batches) { (batchId, batchKeys) -> MutationBatch(batchId, batchKeys) }
    }
}

class Query(private val statement: PreparedStatement) {
    fun openCursor() = Cursor(statement.executeQuery())
    /**
     * Every row is passed the same cursor, so callbacks must read values at once. use closes the
     * cursor even when a callback throws.
     */
    fun forEachRow(callback: Consumer<Cursor>) = openCursor().use { while (it.moveToNext()) callback.accept(it) }
}

class Cursor(private val rows: ResultSet) : Closeable {
    fun moveToNext() = rows.next()
    fun getString(column: Int) = rows.getString(column + 1)
    override fun close() = rows.statement.close()
}

class RemoteDocumentCache(private val db: SqlitePersistence) {
    /**
     * Runs one query per key. A key that is absent maps to null, and repeated keys collapse to one
     * entry.
     */
    fun getAll(keys: Collection<*>): Map<String, String?> = keys.associate { key ->
        key as String to db.query("SELECT contents FROM remote_documents WHERE document_key = ?", key)
            .openCursor().use { if (it.moveToNext()) it.getString(0) else null }
    }
}

class OverlayCache(private val db: SqlitePersistence, private val user: User) {
    /**
     * REPLACE on the primary key means saving batch 1 and then batch 2 for a key leaves batch 2.
     */
    fun save(key: String, batchId: Int) =
        db.execute("INSERT OR REPLACE INTO document_overlays VALUES (?, ?, ?)", user.uid, key, batchId)
}

class RowCallback(private val found: Array<Boolean>, callbackType: Int) : Consumer<Cursor> {
    /**
     * Only ever sets the flag, so any matching row leaves found[0] true.
     */
    override fun accept(row: Cursor) { if (row.getString(0) == "BUILD_OVERLAYS") found[0] = true }
}

class LocalStore(val persistence: SqlitePersistence)

class IndexBackfiller(val persistence: SqlitePersistence) {
    /**
     * With a and b stored and only a indexed, this inserts b and returns 1.
     */
    fun backfill() = persistence.execute(
        "INSERT INTO index_entries SELECT document_key FROM remote_documents " +
            "WHERE document_key NOT IN (SELECT document_key FROM index_entries)"
    )

    companion object { const val BACKFILL_DELAY = 60_000L }
}

class GarbageCollector {
    fun collect(store: LocalStore) = store.persistence.execute(
        "DELETE FROM remote_documents WHERE document_key NOT IN (SELECT document_key FROM mutation_queues)"
    )

    companion object { const val COLLECTION_DELAY = 60_000L }
}
