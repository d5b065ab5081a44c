/*
 * Holds overlay recalculation, a result-handler interface, and a runnable that runs a client's
 * deferred tasks in queue order until poll returns null.
 */
package firestore.async

import local.*
import service.ServiceClient
import transactions.TransactionRunner

fun interface OperationHandler {
    fun handle(result: Any?)
}

class DeferredRunnable(val client: ServiceClient, taskType: Int) : Runnable {
    override fun run() { while (true) (client.deferred.poll() ?: return).run() }
}

class LocalDocumentsView(
    documentCache: RemoteDocumentCache, private val mutationQueue: TransactionRunner, private val overlays: OverlayCache, indexManager: Any?, viewType: Int
) {
    // A key's overlay is the last (highest) batch that writes it.
    fun recalculateOverlays(documents: Map<String, String?>) {
        // lastOrNull depends on allBatches being ascending by batch id. Keys that no batch writes
        // get no overlay, and the documents' contents are never read.
        for (key in documents.keys) mutationQueue.allBatches().lastOrNull { key in it.keys() }?.let { overlays.save(key, it.batchId) }
    }
}
