// Stand-in for the Flutter engine, a host program.
package io.flutter.embedding.engine

class FlutterEngine {
    val flutterJNI = FlutterJNI()
}

class FlutterJNI {
    var fontManagerPrefetched = false
    fun prefetchDefaultFontManager() { fontManagerPrefetched = true }
}
