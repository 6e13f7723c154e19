// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class CircleOptions {
    internal var centre = LatLng(0.0, 0.0)
    internal var radiusMeters = 0.0
    internal var stroke = 0xFF000000.toInt()
    internal var strokeW = 10f
    internal var fill = 0
    internal var isClickable = false

    fun center(center: LatLng) = apply { centre = center }
    fun radius(radius: Double) = apply { radiusMeters = radius }
    fun strokeColor(color: Int) = apply { stroke = color }
    fun strokeWidth(width: Float) = apply { strokeW = width }
    fun fillColor(color: Int) = apply { fill = color }
    fun clickable(clickable: Boolean) = apply { isClickable = clickable }
}

class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    /**
     * Setting these never redraws the view, whereas the SDK's Circle setters update the map.
     */
    var center: LatLng = options.centre
    var radius: Double = options.radiusMeters
    var strokeColor: Int = options.stroke
    var strokeWidth: Float = options.strokeW
    var fillColor: Int = options.fill
    var isClickable: Boolean = options.isClickable

    fun remove() = map.remove(this)
}
