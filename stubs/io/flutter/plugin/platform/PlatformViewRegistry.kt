// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.plugin.platform

/** View types and their factories; the engine creates a view through the factory Dart names. */
class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    /** False when the view type is already taken. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun getFactory(viewTypeId: String): PlatformViewFactory? = factories[viewTypeId]
}

/**
 * Creates no views itself; Flutter's controller calls the factory when Dart asks for a view.
 */
class PlatformViewsController {
    val registry = PlatformViewRegistry()
}
