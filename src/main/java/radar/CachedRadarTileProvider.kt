package radar

import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import android.util.LruCache

class CachedRadarTileProvider(
    private val urlTemplate: String,
    private val cache: LruCache<String, Tile>
) : TileProvider {

    private val delegate = RadarTileProvider(urlTemplate)

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        // The key includes the template, so tiles of different frames sharing one cache never
        // collide.
        val key = "$urlTemplate|$zoom/$x/$y"

        cache[key]?.let { return it }

        val fresh = delegate.getTile(x, y, zoom)

        // Results that are null, equal to TileProvider.NO_TILE, or have empty data are not stored, so they are
        // requested again next time.
        if (fresh != null && fresh != TileProvider.NO_TILE && (fresh.data?.isNotEmpty() == true)) {
            cache.put(key, fresh)
        }

        return fresh
    }

    companion object {
        fun createCache(): LruCache<String, Tile> = TileCache()
    }

    /**
     * Holds up to 4 * 1024 * 1024 units. Each entry weighs the size of data, but at least 1, so empty
     * entries still count.
     */
    private class TileCache : LruCache<String, Tile>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Tile): Int {
            return (value.data?.size ?: 0).coerceAtLeast(1)
        }
    }
}
