package functions

import com.google.android.gms.tasks.Task
import transactions.Transaction

// Handed in by the library's caller.
interface UpdateFunction {
    fun apply(transaction: Transaction): Task<*>
}
