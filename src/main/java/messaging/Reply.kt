/*
 * Single-method callback that sends one message of any type.
 */
package messaging

fun interface Reply {
    fun send(message: Any?)
}
