// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class MarkerOptions {
    internal var pos = LatLng(0.0, 0.0)
    internal var titleText: String? = null
    internal var snippetText: String? = null
    internal var iconDescriptor: BitmapDescriptor? = null
    internal var anchorU = 0.5f
    internal var anchorV = 1.0f
    internal var z = 0f

    fun position(latLng: LatLng) = apply { pos = latLng }
    fun title(title: String?) = apply { titleText = title }
    fun snippet(snippet: String?) = apply { snippetText = snippet }
    fun icon(icon: BitmapDescriptor?) = apply { iconDescriptor = icon }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun zIndex(zIndex: Float) = apply { z = zIndex }
}

class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position: LatLng = options.pos
    /**
     * Title and snippet are fixed here, whereas the SDK's Marker has setTitle and setSnippet.
     */
    val title: String? = options.titleText
    val snippet: String? = options.snippetText
    var tag: Any? = null
    var zIndex: Float = options.z
    var iconDescriptor: BitmapDescriptor? = options.iconDescriptor
        private set
    var anchorU: Float = options.anchorU
        private set
    var anchorV: Float = options.anchorV
        private set

    fun setIcon(icon: BitmapDescriptor?) {
        iconDescriptor = icon
    }

    fun setAnchor(anchorU: Float, anchorV: Float) {
        this.anchorU = anchorU
        this.anchorV = anchorV
    }

    fun remove() = map.remove(this)

    fun showInfoWindow() = map.showInfoWindow(this)
}
