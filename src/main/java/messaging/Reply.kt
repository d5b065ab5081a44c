package messaging

// Handed in by the library's caller.
interface Reply {
    fun send(message: Any?)
}
