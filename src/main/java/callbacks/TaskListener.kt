package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import transactions.Transaction

class TaskListener(taskType: Int, runner: Any?, private val transaction: Transaction) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        if (task.isSuccessful) transaction.commit()
    }
}
