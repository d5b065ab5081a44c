/*
 * Throws IllegalStateException with the message whenever the condition is false.
 */
package util

object Assert {
    @JvmStatic fun check(message: String, condition: Boolean) { if (!condition) throw IllegalStateException(message) }
}
