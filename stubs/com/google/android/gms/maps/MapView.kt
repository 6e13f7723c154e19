// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
// It draws the map plainly: one colour for each map type, the radar overlay as a tint, circles, and
// markers with their icons at their projected places.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class MapView(context: Context) : FrameLayout(context) {
    /** created, resumed, paused or destroyed. */
    var state = "new"
        private set
    var map: GoogleMap? = null
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val icons = mutableMapOf<Int, Bitmap?>()

    init {
        setWillNotDraw(false)
    }

    fun onCreate(savedInstanceState: Bundle?) {
        state = "created"
        map = GoogleMap(this)
    }

    /** The map is handed over on the main thread once it exists, as the SDK does. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { map?.let { callback.onMapReady(it) } }
    }

    /**
     * These only record state; the SDK's MapView starts and stops its map on them.
     */
    fun onResume() { state = "resumed" }

    fun onPause() { state = "paused" }

    fun onDestroy() { state = "destroyed" }

    internal fun showInfoWindow(window: View?) {
        for (i in childCount - 1 downTo 0) if (getChildAt(i).tag == INFO_WINDOW) removeViewAt(i)
        val map = map ?: return
        val marker = map.infoWindowMarker ?: return
        window ?: return
        window.tag = INFO_WINDOW
        window.setBackgroundColor(Color.WHITE)
        window.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val at = map.projection.toScreenLocation(marker.position)
        addView(window, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = (at.x - window.measuredWidth / 2).coerceAtLeast(0)
            topMargin = (at.y - window.measuredHeight - 60).coerceAtLeast(0)
        })
    }

    override fun onDraw(canvas: Canvas) {
        val map = map ?: return
        canvas.drawColor(if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE) 0xFF3B5B3B.toInt() else 0xFFE8E2D0.toInt())
        map.tileOverlays.filter { it.isVisible }.forEach {
            canvas.drawColor(Color.argb(((1 - it.transparency) * 90).toInt(), 0x1E, 0x88, 0xE5))
        }
        val projection = map.projection
        val metersPerPixel = 40_075_016.0 / Projection.worldSize(map.cameraPosition.zoom, map.density)
        paint.style = Paint.Style.STROKE
        // Circles are only stroked here and fillColor is ignored, whereas the SDK fills them.
        for (circle in map.circles) {
            val c = projection.toScreenLocation(circle.center)
            paint.color = circle.strokeColor
            paint.strokeWidth = circle.strokeWidth
            canvas.drawCircle(c.x.toFloat(), c.y.toFloat(), (circle.radius / metersPerPixel).toFloat(), paint)
        }
        paint.style = Paint.Style.FILL
        for (marker in map.markers.sortedBy { it.zIndex }) {
            val p = projection.toScreenLocation(marker.position)
            val icon = marker.iconDescriptor
            val bitmap = icon?.bitmap ?: icon?.resourceId?.takeIf { it != 0 }?.let { id -> icons.getOrPut(id) { BitmapFactory.decodeResource(resources, id) } }
            if (bitmap == null) {
                paint.color = Color.RED
                canvas.drawCircle(p.x.toFloat(), p.y.toFloat() - 20, 20f, paint)
            } else {
                canvas.drawBitmap(bitmap, p.x - bitmap.width * marker.anchorU, p.y - bitmap.height * marker.anchorV, paint)
            }
        }
    }

    private companion object {
        const val INFO_WINDOW = "info_window"
    }
}
