/*
 * Holds extra values in a map keyed by ExtrasKey for subclasses to read; the empty singleton
 * returns null for any key.
 */
package app.extras

abstract class CreationExtras {
    interface ExtrasKey

    internal val extras: MutableMap<ExtrasKey, Any?> = mutableMapOf()
    abstract operator fun <T> get(key: ExtrasKey): T?

    object EmptyCreationExtras : CreationExtras() {
        override fun <T> get(key: ExtrasKey): T? = null
    }
}
