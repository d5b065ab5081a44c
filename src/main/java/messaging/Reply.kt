package messaging

interface Reply {
    fun send(message: Any?)
}
