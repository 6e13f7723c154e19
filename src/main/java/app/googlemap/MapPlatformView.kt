/*
 * Hosts a Google map in Flutter as a platform view, with mountain pins from the creation
 * parameters, a center marker that follows the camera, and three concentric distance rings with
 * text labels. Nothing is drawn until onMapReady, which sets gestures, zoom limits and listeners,
 * places pins, draws rings and installs the channel handler. Camera movement moves rings and the
 * center marker through posted runnables. Move-start and idle events instead merge into one
 * delayed ring update through the shared deferredUpdate runnable. Pin taps send the marker's pin
 * map back over the channel, and dispose drops the handler, any pending update and all overlays
 * before destroying the MapView.
 */
package app.googlemap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.util.TypedValue
import android.view.View
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MapPlatformView(
    context: Context,
    private val viewId: Int,
    messenger: BinaryMessenger,
    private val creationParams: Map<*, *>
) : PlatformView,
    OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener,
    GoogleMap.OnCameraMoveStartedListener,
    GoogleMap.OnCameraIdleListener,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnInfoWindowClickListener {

    /**
     * The channel name includes viewId, so each map instance talks over its own channel and the
     * Dart side must build the same name.
     */
    private val channel: MethodChannel =
        MethodChannel(messenger, "jp.or.jwa.tenkijpyama.google_map/channel_$viewId")

    /**
     * getMapAsync only queues onMapReady, so map stays null for a while and every overlay method
     * must return early until then.
     */
    private val mapView: MapView = MapView(context).apply {
        MapsInitializer.initialize(context)
        onCreate(null)
        getMapAsync(this@MapPlatformView)
    }

    /**
     * Null before onMapReady and again after dispose, which is how late posted runnables become
     * no-ops.
     */
    private var map: GoogleMap? = null

    /**
     * circles and radiusMarkers pair up by index, one ring and its label per radius level;
     * updateOverlays reuses them only while both hold exactly three.
     */
    private val circles = mutableListOf<Circle>()
    private val radiusMarkers = mutableListOf<Marker>()

    private var centerMarker: Marker? = null

    /**
     * minZoom is both the lower zoom limit and the starting zoom.
     */
    private val minZoom = 5f
    private val maxZoom = 13.5f

    /**
     * A single runnable instance is needed so scheduleUpdate can cancel the pending copy before
     * posting again.
     */
    private val deferredUpdate = Runnable { updateOverlays() }

    override fun onMapReady(map: GoogleMap) {
        this.map = map

        configureMap(map)
        applyMapStyle(map)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(38.0, 137.099), minZoom))

        // A missing or non-list "pins" entry gives an empty list, so the map shows no pins.
        val pins = creationParams["pins"] as? List<*> ?: emptyList<Any>()
        addPins(pins)

        // This must come after addPins, because map.clear() there would erase any ring drawn
        // earlier; the lists are still empty here, so the rebuild branch runs.
        updateOverlays()
        addCenterMarker()

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "onResumeFromFlutter" -> {
                    resumeView()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Any move reason, gesture or animation, schedules a ring update 180 ms later; a later idle
     * event replaces it with a 120 ms delay.
     */
    override fun onCameraMoveStarted(reason: Int) {
        scheduleUpdate(180L)
    }

    override fun onCameraIdle() {
        scheduleUpdate(120L)
    }

    /**
     * Returning true consumes the click, so the center and ring-label markers open no info window
     * and do not move the camera. Returning false keeps the map's default click handling.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        if (marker == centerMarker || marker.tag == "__center__" || marker.tag == "__radius_label__") {
            return true
        }

        // Only pin markers carry a Map tag, set in addPins; a marker with any other tag falls
        // through to default handling without notifying Flutter.
        val data = marker.tag as? Map<*, *> ?: return false
        channel.invokeMethod("onPinTap", data)
        return false
    }

    override fun onInfoWindowClick(marker: Marker) {
        if (marker == centerMarker || marker.tag == "__center__" || marker.tag == "__radius_label__") {
            return
        }

        // Only pin markers report the info-window tap, with the same pin map that was set as the
        // tag.
        val data = marker.tag as? Map<*, *> ?: return
        channel.invokeMethod("onCalloutTap", data)
    }

    override fun getView(): View = mapView

    override fun dispose() {
        // The handler is dropped first, so no channel call can reach the view while it is being
        // torn down.
        channel.setMethodCallHandler(null)
        // A pending camera update is dropped, and one already posted finds no map.
        mapView.removeCallbacks(deferredUpdate)
        map = null

        circles.forEach { it.remove() }
        circles.clear()

        radiusMarkers.forEach { it.remove() }
        radiusMarkers.clear()

        centerMarker?.remove()
        centerMarker = null

        // The view is paused before it is destroyed.
        mapView.onPause()
        mapView.onDestroy()
    }

    /**
     * This fires many times during a drag. Each call posts two separate runnables to run after the
     * callback, unlike the single deferredUpdate.
     */
    override fun onCameraMove() {
        mapView.post { updateOverlays() }
        mapView.post { moveCenterMarker() }
    }

    private fun resumeView() {
        mapView.onResume()
        mapView.postInvalidate()
    }

    /**
     * This instance becomes every camera and marker listener, and MarkerInfoAdapter supplies the
     * info-window body.
     */
    private fun configureMap(map: GoogleMap) {
        with(map.uiSettings) {
            isZoomControlsEnabled = false
            isTiltGesturesEnabled = true
            isRotateGesturesEnabled = true
            isScrollGesturesEnabled = true
            isMapToolbarEnabled = false
        }

        map.setOnMarkerClickListener(this)
        map.setOnInfoWindowClickListener(this)
        map.setOnCameraIdleListener(this)
        map.setOnCameraMoveListener(this)
        map.setOnCameraMoveStartedListener(this)
        map.setMinZoomPreference(minZoom)
        map.setMaxZoomPreference(maxZoom)
        map.setInfoWindowAdapter(MarkerInfoAdapter(mapView.context))
    }

    private fun addCenterMarker() {
        val map = this.map ?: return
        // onMapReady adds it again after addPins: the earlier one goes, so only one follows the camera.
        centerMarker?.remove()
        // The icon is looked up by name. With no such resource the id is 0, no center marker
        // exists, and moveCenterMarker does nothing.
        val resId = mapView.resources.getIdentifier("icon_center", "mipmap", mapView.context.packageName)
        if (resId == 0) return

        val options = MarkerOptions()
            .position(map.cameraPosition.target)
            .icon(BitmapDescriptorFactory.fromResource(resId))
            .anchor(0.5f, 0.5f)
            .zIndex(-20f)

        centerMarker = map.addMarker(options)
        centerMarker?.tag = "__center__"
    }

    private fun moveCenterMarker() {
        val current = map?.cameraPosition ?: return
        val pos = current.target ?: return
        centerMarker?.position = pos
    }

    private fun addPins(pins: List<*>) {
        val map = this.map ?: return
        // clear() removes every marker and shape on the map, so centerMarker is reset before it is
        // added again.
        map.clear()
        centerMarker = null
        addCenterMarker()

        var firstPosition: LatLng? = null

        for (rawPin in pins) {
            // The cast is unchecked, so a non-map entry throws ClassCastException and stops the
            // loop.
            val pin = rawPin as Map<*, *>

            val name = pin["mountainName"] as? String ?: ""
            // A pin without a numeric latitude or longitude is skipped. Number accepts both
            // integer and floating values from the codec.
            val lat = (pin["latitude"] as? Number)?.toDouble() ?: continue
            val lon = (pin["longitude"] as? Number)?.toDouble() ?: continue

            val position = LatLng(lat, lon)
            if (firstPosition == null) {
                firstPosition = position
            }

            // For example "200" picks mountain_type_200_pin, and a missing or unknown type picks
            // the "none" icon.
            val type = pin["mountainType"] as? String ?: "none"
            val pinName = when (type) {
                "100" -> "mountain_type_100_pin"
                "200" -> "mountain_type_200_pin"
                "300" -> "mountain_type_300_pin"
                else -> "mountain_type_none_pin"
            }

            // When the icon is missing (id 0), the marker keeps the default icon and anchor.
            val iconId = mapView.resources.getIdentifier(pinName, "mipmap", mapView.context.packageName)

            val markerOptions = MarkerOptions()
                .position(position)
                .title(name)
                .apply {
                    val elevationString = pin["seaLevelString"] as? String
                    // An empty elevation string leaves no snippet; MarkerInfoAdapter reads the
                    // same key from the tag first.
                    if (!elevationString.isNullOrEmpty()) {
                        snippet(elevationString)
                    }
                }

            if (iconId != 0) {
                markerOptions
                    .icon(BitmapDescriptorFactory.fromResource(iconId))
                    .anchor(0.5f, 1.0f)
            }

            markerOptions.zIndex(10f)

            val marker = map.addMarker(markerOptions)
            // The whole pin map becomes the tag and is sent back to Flutter on taps.
            marker?.tag = pin
        }
    }

    private fun applyMapStyle(map: GoogleMap) {
        val styleJson = """
[
  {
    "featureType": "poi",
    "stylers": [ { "visibility": "off" } ]
  }
]
""".trimIndent()

        try {
            // setMapStyle returns false when the JSON fails to parse, and thrown exceptions are
            // logged as well.
            val success = map.setMapStyle(MapStyleOptions(styleJson))
            if (!success) {
                Log.e("GoogleMap", "Style parsing failed.")
            }
        } catch (e: Exception) {
            Log.e("GoogleMap", "Can't set style.", e)
        }
    }

    private fun scheduleUpdate(delay: Long) {
        // Removing before posting collapses a burst of calls into one run, delay ms after the last
        // call.
        mapView.removeCallbacks(deferredUpdate)
        mapView.postDelayed(deferredUpdate, delay)
    }

    private fun clampLabelPosition(center: LatLng, radius: Double): LatLng {
        val googleMap = map ?: return center
        // The label point lies the ring's radius away from the center at a 45° bearing, to the
        // northeast.
        val labelPos = destinationPoint(center, radius, 45.0)

        // Keep the label where it is if it lies inside the visible bounds.
        val projection = googleMap.projection
        val bounds = projection.visibleRegion.latLngBounds
        if (bounds.contains(labelPos)) return labelPos

        // If off-screen, clamp to a safe on-screen position.
        val width = mapView.width
        val height = mapView.height
        // This guard also keeps coerceIn valid: with a width under 20, width - 10 would fall below
        // 10 and coerceIn would throw. Example: width 1080 and x 1200 clamp to 1070.
        if (width <= 20 || height <= 20) return labelPos
        val screen = projection.toScreenLocation(labelPos)
        val clampedX = screen.x.coerceIn(10, width - 10)
        val clampedY = screen.y.coerceIn(10, height - 10)
        return projection.fromScreenLocation(Point(clampedX, clampedY))
    }

    private fun updateOverlays() {
        val googleMap = map ?: return

        val hasOverlay = circles.size == 3 && radiusMarkers.size == 3

        // The center is taken from the middle pixel of the view. Before layout the width or height
        // is 0, so the camera target is used instead.
        val centerLatLng = if (mapView.width > 0 && mapView.height > 0) {
            googleMap.projection.fromScreenLocation(Point(mapView.width / 2, mapView.height / 2))
        } else {
            googleMap.cameraPosition.target
        }

        val bounds = googleMap.projection.visibleRegion.latLngBounds
        var lngDiff = abs(bounds.northeast.longitude - bounds.southwest.longitude)
        // This handles bounds that cross the ±180° line, e.g. from 170 to -170 gives an abs of
        // 340, which becomes 20.
        if (lngDiff > 180f) {
            lngDiff = 360f - lngDiff
        }

        // Each threshold halves the previous one. For example, lngDiff 3.0 gives 50000 m, so the
        // rings are at 50, 100 and 150 km.
        val radius = when {
            lngDiff > 10f -> 200000.0
            lngDiff > 5f -> 100000.0
            lngDiff > 2.5f -> 50000.0
            lngDiff > 1.25f -> 20000.0
            lngDiff > 0.625f -> 10000.0
            lngDiff > 0.3125f -> 5000.0
            lngDiff > 0.15625f -> 2000.0
            lngDiff > 0.078125f -> 1000.0
            else -> 500.0
        }

        // The 0.5 dp stroke is converted to pixels for the current screen density.
        val ringStrokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0.5f,
            mapView.resources.displayMetrics
        )
        // Red strokes at alpha 0xD8 over a fully transparent fill, so only the rings are visible.
        val ringStrokeColor = Color.argb(0xD8, 0xff, 0x00, 0x00)
        val ringFillColor = Color.argb(0x00, 0x00, 0x00, 0x00)

        val radiusLevels = doubleArrayOf(radius, 2 * radius, 3 * radius)

        // The reuse path changes the existing objects in place, but each label bitmap is still
        // regenerated for its new distance.
        if (hasOverlay) {
            for (index in 0 until 3) {
                val r = radiusLevels[index]
                val circle = circles[index]
                circle.center = centerLatLng
                circle.radius = r
                circle.strokeWidth = ringStrokeWidth
                circle.strokeColor = ringStrokeColor
                circle.fillColor = ringFillColor
                circle.isClickable = false
            }

            for (i in 0 until 3) {
                val r = radiusLevels[i]
                val marker = radiusMarkers[i]
                val labelPosition = clampLabelPosition(centerLatLng, r)
                marker.position = labelPosition
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(createLabelBitmap(formatDistance(r))))
                marker.setAnchor(0.5f, 0.5f)
                marker.zIndex = -10f
                marker.tag = "__radius_label__"
            }
        } else {
            // Any partial set is discarded before three new ring and label pairs are created. If
            // addMarker returns null, the list ends up short and the next update rebuilds again.
            radiusMarkers.forEach { it.remove() }
            radiusMarkers.clear()

            circles.forEach { it.remove() }
            circles.clear()

            for (index in 0 until 3) {
                val r = radiusLevels[index]
                val circleOptions = CircleOptions()
                    .center(centerLatLng)
                    .radius(r)
                    .strokeColor(ringStrokeColor)
                    .strokeWidth(ringStrokeWidth)
                    .clickable(false)
                    .fillColor(ringFillColor)

                val circle = googleMap.addCircle(circleOptions)
                circles.add(circle)

                val labelPosition = clampLabelPosition(centerLatLng, r)
                val labelImage = createLabelBitmap(formatDistance(r))
                val markerOptions = MarkerOptions()
                    .position(labelPosition)
                    .icon(BitmapDescriptorFactory.fromBitmap(labelImage))
                    .anchor(0.5f, 0.5f)
                    .zIndex(-10f)

                val marker = googleMap.addMarker(markerOptions)
                marker?.tag = "__radius_label__"
                marker?.let { radiusMarkers.add(it) }
            }
        }
    }

    // Great-circle destination from the center at the given distance and bearing.
    private fun destinationPoint(center: LatLng, distanceMeters: Double, bearingDegrees: Double): LatLng {
        // The Earth radius is in meters, so the angular distance is in radians.
        val earthRadius = 6_371_009.0
        val angularDistance = distanceMeters / earthRadius
        val bearing = Math.toRadians(bearingDegrees)

        val startLat = Math.toRadians(center.latitude)
        val startLon = Math.toRadians(center.longitude)

        val sinLat = sin(startLat)
        val cosLat = cos(startLat)
        val sinDist = sin(angularDistance)
        val cosDist = cos(angularDistance)

        // With a distance of 0 the sine terms vanish, so the result is the center itself.
        val sinTargetLat = sinLat * cosDist + cosLat * sinDist * cos(bearing)
        val targetLat = asin(sinTargetLat)
        val targetLon = startLon + atan2(
            sin(bearing) * sinDist * cosLat,
            cosDist - sinLat * sinTargetLat
        )

        return LatLng(Math.toDegrees(targetLat), Math.toDegrees(targetLon))
    }

    private fun formatDistance(meters: Double): String {
        // Kilometers are truncated, not rounded: 50000 gives "50km", 1500 gives "1km", and 500
        // gives "500m".
        return if (meters >= 1_000) {
            "${(meters / 1_000).toInt()}km"
        } else {
            "${meters.toInt()}m"
        }
    }

    private fun createLabelBitmap(text: String): Bitmap {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFFF0000.toInt()
            textSize = dpToPx(12f)
            style = Paint.Style.FILL
        }

        val padding = dpToPx(4f)
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)

        // The size is the text bounds plus padding on each side, at least 1 px, because
        // createBitmap rejects zero sizes.
        val width = (bounds.width() + 2 * padding).toInt().coerceAtLeast(1)
        val height = (bounds.height() + 2 * padding).toInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // bounds.top is negative (above the baseline), so padding - bounds.top moves the baseline
        // down until the glyph top sits at the padding; e.g. a padding of 8 and a top of -30 give
        // a baseline at y 38.
        canvas.drawText(text, padding, padding - bounds.top, textPaint)
        return bitmap
    }

    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            mapView.resources.displayMetrics
        )
    }

}
