// Stand-in for the Flutter engine, a host program: it records what it is asked.
package io.flutter.embedding.engine

class FlutterEngine {
    val flutterJNI = FlutterJNI()
}

class FlutterJNI {
    var fontManagerPrefetched = false

    fun prefetchDefaultFontManager() { fontManagerPrefetched = true }
}
