// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/** An icon, as a bitmap or as a drawable resource id (0 when it is a bitmap). */
class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)

/**
 * The SDK's factory throws before maps are initialised; this one never does.
 */
object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(image, 0)

    @JvmStatic
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(null, resourceId)
}

class MapStyleOptions(val json: String)
