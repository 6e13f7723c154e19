// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/** A change of camera, worked out against the map it is applied to. */
class CameraUpdate internal constructor(internal val next: (GoogleMap) -> CameraPosition)

/**
 * The SDK's factory throws before maps are initialised; this one never does.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    /** Zooms by [amount] so that the place under [focus] stays under it. */
    @JvmStatic
    fun zoomBy(amount: Float, focus: Point) = CameraUpdate { map ->
        val camera = map.cameraPosition
        val place = map.projection.fromScreenLocation(focus)
        val zoom = map.clampZoom(camera.zoom + amount)
        val world = Projection.worldSize(zoom, map.density)
        val center = map.paddedCenter()
        CameraPosition(
            Projection.fromWorld(
                Projection.worldX(place.longitude, world) - (focus.x - center.first),
                Projection.worldY(place.latitude, world) - (focus.y - center.second),
                world,
            ),
            zoom,
        )
    }
}
