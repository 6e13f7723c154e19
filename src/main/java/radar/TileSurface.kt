/*
 * Abstracts the layer that shows one radar frame from a tile URL template, with calls to stop it,
 * drop its cached tiles and remove it.
 */
package radar

/**
 * Where RadarController shows the tiles of one frame; MapTileSurface puts them on the map.
 */
interface TileSurface {
    /** opacity is passed on as the overlay's transparency. */
    fun show(urlTemplate: String, opacity: Float, visible: Boolean)

    fun stop()

    fun clearCache()

    fun remove()
}
