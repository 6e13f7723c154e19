// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap
import java.io.IOException
import java.net.URL

class Tile(@JvmField val width: Int, @JvmField val height: Int, @JvmField val data: ByteArray?)

interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?

    companion object {
        /** Means that no tile exists at that place; null means that none could be had now. */
        val NO_TILE = Tile(-1, -1, null)
    }
}

/** Fetches each tile's bytes from the URL that [getTileUrl] gives. */
abstract class UrlTileProvider(private val width: Int, private val height: Int) : TileProvider {
    abstract fun getTileUrl(x: Int, y: Int, zoom: Int): URL?

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val url = getTileUrl(x, y, zoom) ?: return TileProvider.NO_TILE
        return try {
            Tile(width, height, url.openStream().use { it.readBytes() })
        } catch (e: IOException) {
            null
        }
    }
}

class TileOverlayOptions {
    internal var provider: TileProvider? = null
    internal var alpha = 0f
    internal var shown = true

    fun tileProvider(tileProvider: TileProvider) = apply { provider = tileProvider }
    fun transparency(transparency: Float) = apply { alpha = transparency }
    fun visible(visible: Boolean) = apply { shown = visible }
}

class TileOverlay internal constructor(private val map: GoogleMap, options: TileOverlayOptions) {
    val tileProvider: TileProvider? = options.provider
    /**
     * These are fixed at creation, whereas the SDK's TileOverlay has setTransparency and
     * setVisible.
     */
    val transparency: Float = options.alpha
    val isVisible: Boolean = options.shown

    /** Tiles are fetched from the provider on each request; this stand-in keeps none to clear. */
    fun clearTileCache() {}

    fun remove() = map.remove(this)
}
