/*
 * Mutable extras that copy another instance's entries when built, then read by key through an
 * unchecked cast and write by key.
 */
package app.extras

class MutableCreationExtras(
    initialExtras: CreationExtras = CreationExtras.EmptyCreationExtras
) : CreationExtras() {

    init {
        extras.putAll(initialExtras.extras)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> get(key: ExtrasKey): T? {
        return extras[key] as? T
    }

    operator fun <T> set(key: ExtrasKey, value: T?) {
        extras[key] = value
    }
}
