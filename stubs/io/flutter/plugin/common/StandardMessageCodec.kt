// Stand-in for the Flutter engine (no registry serves it): creation params arrive as objects, so nothing is encoded.
package io.flutter.plugin.common

/**
 * Has no encode or decode methods, unlike Flutter's codec.
 */
class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
