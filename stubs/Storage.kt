// Stand-in for a Firebase Storage task: k() runs its body, a() marks it finished.
package com.google.firebase.storage

class y_2(private val body: Runnable) {
    var finished = false

    fun k() = body.run()

    fun a() { finished = true }
}
