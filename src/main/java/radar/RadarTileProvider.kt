/*
 * Turns a template with {z}, {x} and {y} placeholders into URLs for 256-pixel tiles that the map's
 * URL tile loader fetches. A template that yields a malformed URL is logged, and null is returned,
 * so that tile is treated as missing.
 */
package radar

import com.google.android.gms.maps.model.UrlTileProvider
import app.log.Logger
import java.net.MalformedURLException
import java.net.URL

class RadarTileProvider(private val urlTemplate: String) : UrlTileProvider(TILE_SIZE, TILE_SIZE) {

    override fun getTileUrl(x: Int, y: Int, zoom: Int): URL? {
        val urlStr = urlTemplate
            .replace("{z}", zoom.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())

        return try {
            URL(urlStr)
        } catch (e: MalformedURLException) {
            Logger.error("RadarTileProvider", "invalid tile url: $urlStr", e)
            null
        }
    }

    companion object {
        private const val TILE_SIZE = 256
    }
}
