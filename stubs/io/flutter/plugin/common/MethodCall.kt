// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.plugin.common

/**
 * argument gives null for arguments that are not a map, where Flutter throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString(): String = "$method($arguments)"
}
