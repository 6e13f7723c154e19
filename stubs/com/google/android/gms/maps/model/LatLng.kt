// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps.model

/** Latitude clamped to -90..90, longitude wrapped to -180 until 180. */
class LatLng(latitude: Double, longitude: Double) {
    @JvmField val latitude: Double = latitude.coerceIn(-90.0, 90.0)
    @JvmField val longitude: Double = if (longitude >= -180.0 && longitude < 180.0) longitude
        else ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = latitude.hashCode() * 31 + longitude.hashCode()

    override fun toString(): String = "lat/lng: ($latitude,$longitude)"
}

/**
 * There is no check here; the SDK's constructor throws IllegalArgumentException when northeast
 * lies south of southwest.
 */
class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng) {
    /** A box whose west edge lies east of its east edge spans the antimeridian. */
    fun contains(point: LatLng): Boolean {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false
        val lng = point.longitude
        return if (southwest.longitude <= northeast.longitude) lng >= southwest.longitude && lng <= northeast.longitude
        else lng >= southwest.longitude || lng <= northeast.longitude
    }
}

class VisibleRegion(@JvmField val latLngBounds: LatLngBounds)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    override fun toString(): String = "CameraPosition{target=$target, zoom=$zoom}"
}
