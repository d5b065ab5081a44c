// Stand-in for Flutter's platform part, a host program.
package io.flutter.plugin.platform

class j_2 {
    var value: Boolean? = null
    fun c(value: Boolean) { this.value = value }
}
