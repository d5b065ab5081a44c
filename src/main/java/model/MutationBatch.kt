/*
 * One batch id with the set of document keys it writes.
 */
package model

class MutationBatch(val batchId: Int, private val keys: Set<String>) {
    fun keys() = keys
}
