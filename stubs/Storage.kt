// Stand-in for a Firebase Storage task.
package com.google.firebase.storage

class y_2(private val body: Runnable) {
    var finished = false
    fun k() = body.run()
    fun a() { finished = true }
}
