// Stand-in for the Flutter engine (io.flutter.embedding.engine), a host program not rebuilt here:
// it only records what this library asks of it.
package io.flutter.embedding.engine

class FlutterEngine {
    val flutterJNI = FlutterJNI()
}

class FlutterJNI {
    var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() {
        fontManagerPrefetched = true
    }
}
