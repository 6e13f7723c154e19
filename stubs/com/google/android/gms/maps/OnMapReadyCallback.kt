// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps

import android.content.Context

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

object MapsInitializer {
    /** Nothing to load here: the stand-in needs no Play services. 0 is success. */
    @JvmStatic
    fun initialize(context: Context): Int = 0
}

/**
 * These are flags only: nothing in this stub reads them, unlike the SDK.
 */
class UiSettings {
    var isZoomControlsEnabled = true
    var isMapToolbarEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isZoomGesturesEnabled = true
}
