// Stand-in for AndroidX's process lifecycle owner, which runs only on Android.
package androidx.lifecycle

class F_2 : LifecycleOwner {
    var a = 0
    var b = 0
    var c = false
    var d = false
    val f = LifecycleRegistry(this)
    override val lifecycle get() = f
}
