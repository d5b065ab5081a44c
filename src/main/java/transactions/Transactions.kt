package transactions

import model.MutationBatch

// Nothing reaches the datastore before commit().
class Transaction(private val datastore: MutableMap<String, String>) {
    /**
     * Setting a key twice keeps only the last value.
     */
    private val writes = LinkedHashMap<String, String>()
    fun set(key: String, value: String) { writes[key] = value }
    fun commit() = datastore.putAll(writes)
}

// Also serves as a user's mutation queue.
class TransactionRunner(val remoteStore: Any?, val updateFunction: Any?, val asyncQueue: Any?) {
    /**
     * Filled in ascending batch_id by SqlitePersistence.
     */
    val batches = ArrayList<MutationBatch>()
    fun allBatches() = batches
}
