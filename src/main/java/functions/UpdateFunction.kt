/*
 * Callback that stages writes on a transaction and returns a task.
 */
package functions

import com.google.android.gms.tasks.Task
import transactions.Transaction

fun interface UpdateFunction {
    fun apply(transaction: Transaction): Task<*>
}
