package radar

import Y3.h_2
import Y3.k_2
import android.util.LruCache

class CachedRadarTileProvider(
    private val urlTemplate: String,
    private val cache: LruCache<String, h_2>
) : k_2 {

    private val delegate = RadarTileProvider(urlTemplate)

    override fun a(x: Int, y: Int, zoom: Int): h_2? {
        // The key includes the template, so tiles of different frames sharing one cache never
        // collide.
        val key = "$urlTemplate|$zoom/$x/$y"

        cache[key]?.let { return it }

        val fresh = delegate.a(x, y, zoom)

        // Results that are null, equal to k_2.a, or have empty c are not stored, so they are
        // requested again next time.
        if (fresh != null && fresh != k_2.a && (fresh.c?.isNotEmpty() == true)) {
            cache.put(key, fresh)
        }

        return fresh
    }

    companion object {
        fun createCache(): LruCache<String, h_2> = TileCache()
    }

    /**
     * Holds up to 4 * 1024 * 1024 units. Each entry weighs the size of c, but at least 1, so empty
     * entries still count.
     */
    private class TileCache : LruCache<String, h_2>(4 * 1024 * 1024) {
        override fun sizeOf(key: String, value: h_2): Int {
            return (value.c?.size ?: 0).coerceAtLeast(1)
        }
    }
}
