package firestore.async

import local.OverlayCache
import local.RemoteDocumentCache
import service.ServiceClient
import transactions.TransactionRunner

fun interface OperationHandler {
    fun handle(result: Any?)
}

class DeferredRunnable(val client: ServiceClient, taskType: Int) : Runnable {
    override fun run() {
        while (true) (client.deferred.poll() ?: return).run()
    }
}

class LocalDocumentsView(
    documentCache: RemoteDocumentCache, private val mutationQueue: TransactionRunner, private val overlays: OverlayCache, indexManager: Any?, viewType: Int
) {
    // Each key's overlay is the highest batch that writes it.
    fun recalculateOverlays(documents: Map<String, String?>) {
        for (key in documents.keys) {
            val batchId = mutationQueue.allBatches().filter { key in it.keys() }.maxOfOrNull { it.batchId } ?: continue
            overlays.save(key, batchId)
        }
    }
}
