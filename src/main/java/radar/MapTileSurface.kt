/*
 * Shows radar tiles on a GoogleMap as a single tile overlay, and every provider it creates shares
 * this surface's one LRU tile cache. show replaces any existing overlay; stop clears only the
 * map's own tile cache, while clearCache empties the shared LRU cache.
 */
package radar

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import android.util.LruCache

class MapTileSurface(private val map: GoogleMap) : TileSurface {
    private val cache: LruCache<String, Tile> = CachedRadarTileProvider.createCache()
    private var overlay: TileOverlay? = null

    override fun stop() {
        overlay?.clearTileCache()
    }

    override fun clearCache() {
        cache.evictAll()
    }

    override fun remove() {
        overlay?.remove()
        overlay = null
    }

    override fun show(urlTemplate: String, opacity: Float, visible: Boolean) {
        overlay?.remove()
        // The opacity argument is used as transparency, so 0 means fully opaque tiles.
        overlay = map.addTileOverlay(
            TileOverlayOptions()
                .tileProvider(CachedRadarTileProvider(urlTemplate, cache))
                .transparency(opacity)
                .visible(visible)
        )
    }
}
