// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Web Mercator: the world is 256dp wide at zoom 0 and doubles with each zoom level; the camera target
 * sits at ([centerX], [centerY]), the centre of the padded view.
 */
class Projection internal constructor(
    camera: CameraPosition,
    private val density: Float,
    private val width: Int,
    private val height: Int,
    private val centerX: Double,
    private val centerY: Double,
) {
    private val world = worldSize(camera.zoom, density)
    private val targetX = worldX(camera.target.longitude, world)
    private val targetY = worldY(camera.target.latitude, world)

    fun toScreenLocation(location: LatLng): Point = Point(
        (worldX(location.longitude, world) - targetX + centerX).roundToInt(),
        (worldY(location.latitude, world) - targetY + centerY).roundToInt(),
    )

    fun fromScreenLocation(point: Point): LatLng =
        fromWorld(point.x - centerX + targetX, point.y - centerY + targetY, world)

    /**
     * This holds only latLngBounds; the SDK's VisibleRegion also gives its four corner points.
     */
    val visibleRegion: VisibleRegion
        get() = VisibleRegion(LatLngBounds(fromScreenLocation(Point(0, height)), fromScreenLocation(Point(width, 0))))

    internal companion object {
        fun worldSize(zoom: Float, density: Float): Double = 256.0 * density * 2.0.pow(zoom.toDouble())

        fun worldX(longitude: Double, world: Double): Double = (longitude + 180.0) / 360.0 * world

        fun worldY(latitude: Double, world: Double): Double {
            val lat = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
            return (0.5 - ln(tan(PI / 4 + lat / 2)) / (2 * PI)) * world
        }

        fun fromWorld(x: Double, y: Double, world: Double): LatLng {
            val lat = Math.toDegrees(2 * atan(exp((0.5 - y / world) * 2 * PI)) - PI / 2)
            return LatLng(lat, x / world * 360.0 - 180.0)
        }
    }
}
