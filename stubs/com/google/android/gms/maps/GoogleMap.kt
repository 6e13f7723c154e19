// Stand-in for the Google Maps SDK, which draws only through Google Play services on a device.
// It keeps what the app puts on the map, works out the camera and projection, and lets a run play the
// renderer: tapMarker() and tapInfoWindow() stand for a user's taps.
package com.google.android.gms.maps

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import org.json.JSONArray
import org.json.JSONException

class GoogleMap internal constructor(private val view: MapView) {
    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }

    fun interface OnMarkerClickListener { fun onMarkerClick(marker: Marker): Boolean }
    fun interface OnInfoWindowClickListener { fun onInfoWindowClick(marker: Marker) }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraMoveStartedListener { fun onCameraMoveStarted(reason: Int) }
    fun interface OnCameraIdleListener { fun onCameraIdle() }

    /**
     * These lists of what was added are public so a run can inspect them; the Maps SDK exposes no
     * such lists on GoogleMap.
     */
    val markers = mutableListOf<Marker>()
    val circles = mutableListOf<Circle>()
    val tileOverlays = mutableListOf<TileOverlay>()
    val uiSettings = UiSettings()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    var mapType = MAP_TYPE_NORMAL
        set(value) { field = value; view.invalidate() }
    var mapStyle: MapStyleOptions? = null
        private set
    var minZoom = 2f
        private set
    var maxZoom = 21f
        private set
    /** Left, top, right, bottom, in pixels. */
    var padding = IntArray(4)
        private set
    /** The marker whose info window shows, and that window. */
    var infoWindowMarker: Marker? = null
        private set
    var infoWindow: View? = null
        private set

    private var adapter: InfoWindowAdapter? = null
    private var markerClick: OnMarkerClickListener? = null
    private var infoWindowClick: OnInfoWindowClickListener? = null
    private var cameraMove: OnCameraMoveListener? = null
    private var cameraMoveStarted: OnCameraMoveStartedListener? = null
    private var cameraIdle: OnCameraIdleListener? = null

    internal val density get() = view.resources.displayMetrics.density

    val projection: Projection
        get() = paddedCenter().let { (x, y) -> Projection(cameraPosition, density, view.width, view.height, x, y) }

    internal fun paddedCenter() = Pair(
        padding[0] + (view.width - padding[0] - padding[2]) / 2.0,
        padding[1] + (view.height - padding[1] - padding[3]) / 2.0,
    )

    internal fun clampZoom(zoom: Float) = zoom.coerceIn(minZoom, maxZoom)

    fun moveCamera(update: CameraUpdate) {
        val next = update.next(this)
        cameraPosition = CameraPosition(next.target, clampZoom(next.zoom))
        view.invalidate()
        // The camera listeners fire here, within this call and in started, move, idle order,
        // whereas the Maps SDK delivers them later on the main thread after the call returns.
        cameraMoveStarted?.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION)
        cameraMove?.onCameraMove()
        cameraIdle?.onCameraIdle()
    }

    /** No animation is drawn: the camera lands at once, as with [moveCamera]. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markers.add(it); view.invalidate() }

    fun addCircle(options: CircleOptions): Circle = Circle(this, options).also { circles.add(it); view.invalidate() }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay =
        TileOverlay(this, options).also { tileOverlays.add(it); view.invalidate() }

    internal fun remove(item: Any) {
        markers.remove(item)
        circles.remove(item)
        tileOverlays.remove(item)
        if (item == infoWindowMarker) showInfoWindow(null)
        view.invalidate()
    }

    fun clear() {
        markers.clear()
        circles.clear()
        tileOverlays.clear()
        showInfoWindow(null)
        view.invalidate()
    }

    /** True when the style is a JSON array of styling rules. */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        if (style != null) {
            try {
                JSONArray(style.json)
            } catch (e: JSONException) {
                return false
            }
        }
        mapStyle = style
        return true
    }

    fun setMinZoomPreference(minZoomPreference: Float) {
        minZoom = minZoomPreference
        maxZoom = maxOf(maxZoom, minZoom)
    }

    fun setMaxZoomPreference(maxZoomPreference: Float) {
        maxZoom = maxZoomPreference
        minZoom = minOf(minZoom, maxZoom)
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
        view.invalidate()
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) { this.adapter = adapter }
    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) { markerClick = listener }
    fun setOnInfoWindowClickListener(listener: OnInfoWindowClickListener?) { infoWindowClick = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) { cameraMove = listener }
    fun setOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener?) { cameraMoveStarted = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) { cameraIdle = listener }

    /** A user's tap on [marker]: the listener first; unless it returns true, centre on it and show its window. */
    fun tapMarker(marker: Marker) {
        if (markerClick?.onMarkerClick(marker) == true) return
        moveCamera(CameraUpdateFactory.newLatLng(marker.position))
        marker.showInfoWindow()
    }

    /** A user's tap on the info window that shows. */
    fun tapInfoWindow() {
        infoWindowMarker?.let { infoWindowClick?.onInfoWindowClick(it) }
    }

    internal fun showInfoWindow(marker: Marker?) {
        infoWindowMarker = marker
        // A view from getInfoContents is shown bare here, whereas the Maps SDK places it inside
        // its default info window frame.
        infoWindow = marker?.let { adapter?.getInfoWindow(it) ?: adapter?.getInfoContents(it) ?: defaultWindow(it) }
        view.showInfoWindow(infoWindow)
    }

    private fun defaultWindow(marker: Marker): View? {
        if (marker.title == null) return null
        return LinearLayout(view.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = marker.title })
            marker.snippet?.let { s -> addView(TextView(context).apply { text = s }) }
        }
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
        const val REASON_DEVELOPER_ANIMATION = 3
    }
}
