package radar

import W3.c_2
import Y3.h_2
import Y3.i_2
import Y3.j_2
import android.util.LruCache

class MapTileSurface(private val map: c_2) : TileSurface {
    /**
     * One cache per surface is shared by every provider it creates, so returning to an earlier
     * frame reuses its tiles.
     */
    private val cache: LruCache<String, h_2> = CachedRadarTileProvider.createCache()
    private var overlay: i_2? = null

    override fun stop() {
        overlay?.a()
    }

    override fun clearCache() {
        cache.evictAll()
    }

    override fun remove() {
        overlay?.b()
        overlay = null
    }

    override fun show(urlTemplate: String, opacity: Float, visible: Boolean) {
        // The old overlay is removed before the new one is added, leaving at most one radar layer
        // on the map.
        overlay?.b()
        overlay = map.b(
            j_2()
                .m(CachedRadarTileProvider(urlTemplate, cache))
                .n(opacity)
                .q(visible)
        )
    }
}
