// Stand-in for AndroidX Lifecycle.
package androidx.lifecycle

enum class m_2 { ON_PAUSE, ON_STOP }

class LifecycleRegistry {
    val events = ArrayList<m_2>()
    fun e(event: m_2) { events.add(event) }
}

class F_2 {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = LifecycleRegistry()
}
