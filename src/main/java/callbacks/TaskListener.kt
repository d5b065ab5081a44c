/*
 * Completion listener that commits the held transaction only when the finished task succeeded, so
 * failed tasks leave the datastore untouched.
 */
package callbacks

import com.google.android.gms.tasks.*
import transactions.Transaction

class TaskListener(taskType: Int, runner: Any?, private val transaction: Transaction) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) { if (task.isSuccessful) transaction.commit() }
}
