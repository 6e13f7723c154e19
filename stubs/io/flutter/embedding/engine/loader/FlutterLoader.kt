// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.embedding.engine.loader

class FlutterLoader {
    /** Flutter's assets sit under flutter_assets/ in the app's assets. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
