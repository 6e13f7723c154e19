package app.googlemap

import app.config.MapResources
import app.log.Logger
import io.flutter.plugin.platform.PlatformView
import radar.MapSearchControlsController
import radar.RadarController
import radar.RadarFrame
import radar.footerPadding

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.google.android.gms.maps.model.LatLng

import kotlin.math.roundToInt

/**
 * GoogleMapPlatformView, PlatformView interface for Flutter, using Google Maps SDK
 */
internal class GoogleMapController(
    context: Context,
    private val viewId: Int,
    messenger: X5.b_2,
    private val creationParams: Map<*, *>,
) : PlatformView,
    W3.f_2,
    W3.c_2.c_3,
    W3.c_2.b_2 {
    companion object {
        /**
         * Base bottom offset in dp, used before footerPadding is added.
         */
        private const val padding = 8

        private fun onMethodCall(
            self: GoogleMapController,
            call: X5.i_2,
            result: X5.j_2.d_2,
        ) {
            when (call.a) {
                "onResumeFromFlutter" -> {
                    self.resumeMapView()
                    result.success(null)
                }

                "setRadars" -> {
                    val radars = call.a<List<Map<String, Any>>>("radars") ?: emptyList()
                    // Set before setRadars so that a later map-ready call does not overwrite these
                    // frames with the creation-time "radars".
                    self.radarsInitialized = true
                    self.setRadars(RadarFrame.fromList(radars))
                    result.success(null)
                }

                "setCurrentLocation" -> {
                    val lat = call.a<Double>("latitude")
                    val lng = call.a<Double>("longitude")
                    if (lat != null && lng != null) {
                        self.setCurrentLocation(LatLng(lat, lng))
                        result.success(null)
                    } else {
                        Logger.warn(
                            "GoogleMapPlatformView",
                            "setCurrentLocation received unexpected arguments"
                        )
                        result.success(null)
                    }
                }

                else -> result.notImplemented()
            }
        }
    }

    /**
     * The viewId suffix gives every platform view its own channel.
     */
    private val methodChannel: X5.j_2 =
        X5.j_2(messenger, "jp.or.jwa.tenkijpyama.google_map/channel_$viewId")
    private val container = FrameLayout(context)
    private val mapView = W3.d_2(context)
    private var googleMap: W3.c_2? = null
    private val radarController = RadarController()
    private val sidePaddingDp = 8f
    private var pendingLocation: LatLng? = null
    private var selectedMarker: Y3.e_2? = null
    private var radarsInitialized = false
    private val mapCallbacks =
        MapSearchControlsController(
            getRadarState = { radarController.state },
            setRadarVisible = { setRadarVisible(it) },
            toggleOpacity = { radarController.toggleOpacity() },
            togglePlay = { radarController.togglePlay() },
            selectFrame = { index -> radarController.selectFrame(index, true) },
            setMapType = { satellite ->
                googleMap?.let { applyMapType(it, satellite) }
                notifyMapTypeChanged(satellite)
            },
            onZoomIn = { zoomIn() },
            onZoomOut = { zoomOut() },
            onRefresh = { notifyTapRefresh() },
            onRequestCurrentLocation = { notifyRequestCurrentLocation() },
        )

    override fun getView(): View {
        return container
    }

    override fun a(googleMap: W3.c_2) {
        this.googleMap = googleMap
        configureMap(googleMap)
        applyMapStyle(googleMap)
        applyPadding(googleMap)
        val initialMapType = creationParams["mapType"] as? String
        // Only the exact string "satellite" selects satellite. A missing or other value gives the
        // standard map.
        applyMapType(googleMap, initialMapType == "satellite")
        googleMap.g(
            W3.b_2.b(
                LatLng(38.000, 137.099),
                5.044f
            )
        )
        (creationParams["pins"] as? List<*>)?.let { addPinMarkers(it) } ?: run {
            addPinMarkers(emptyList<Any>())
        }
        radarController.attachToMap(googleMap)
        // Creation-time radars are used only if no "setRadars" call arrived first.
        if (!radarsInitialized) {
            val initialRadars = (creationParams["radars"] as? List<*>) ?: emptyList<Any>()
            setRadars(RadarFrame.fromList(initialRadars))
        }
        // A location received before the map existed is applied last, once the map is set up.
        pendingLocation?.let {
            pendingLocation = null
            setCurrentLocation(it)
        }
    }

    override fun b(marker: Y3.e_2) {
        // Markers without a Map tag, such as the current-location marker, send nothing.
        val pin = marker.b() as? Map<*, *> ?: return
        // Tap callback
        methodChannel.c("onCalloutTap", pin)
    }

    override fun c(marker: Y3.e_2): Boolean {
        // Untagged markers return true without notifying. Pin markers notify and return false.
        val pin = marker.b() as? Map<*, *> ?: return true
        methodChannel.c("onPinTap", pin)
        return false
    }

    override fun dispose() {
        // The handler is cleared first so no channel call reaches the controller during teardown.
        methodChannel.e(null)
        mapCallbacks.dispose()
        radarController.detach()
        selectedMarker = null
        mapView.d()
        mapView.c()
    }

    private fun applyMapType(googleMap: W3.c_2, useSatellite: Boolean) {
        // Map type 2 is satellite, 1 is the standard map
        googleMap.j(if (useSatellite) 2 else 1)
    }

    private fun applyPadding(googleMap: W3.c_2) {
        val side = sidePaddingPx
        val bottom = bottomOffsetPx
        // Only left and bottom are padded, so the map's visible centre moves right and up.
        googleMap.o(side, 0, 0, bottom)
    }

    /**
     * Apply map style.
     */
    private fun applyMapStyle(googleMap: W3.c_2) {
        try {
            val style = """
                [
                  {
                    "featureType": "poi",
                    "stylers": [ { "visibility": "off" } ]
                  }
                ]
            """.trimIndent()
            val styleOptions = Y3.d_2(style)
            val success = googleMap.i(styleOptions)
            if (!success) {
                Log.e("GoogleMap", "Style parsing failed.")
            }
        } catch (e: Exception) {
            Log.e("GoogleMap", "Can't set style.", e)
        }
    }

    /**
     * Configure google map.
     */
    private fun configureMap(googleMap: W3.c_2) {
        googleMap.f().a(false)
        googleMap.f().f(true)
        googleMap.f().e(false)
        googleMap.f().c(true)
        googleMap.f().b(false)
        googleMap.f().d(false)
        googleMap.n(this)
        googleMap.m(this)
        googleMap.l(4.848f)
        googleMap.k(13.469f)
        val adapter = MarkerInfoWindowAdapter(mapView.context)
        googleMap.h(adapter)
    }

    private fun createPinIcon(): Y3.b_2? {
        val drawable: Drawable = mapView.context.getDrawable(MapResources.locationIcon) ?: return null
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        if (width <= 0 || height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return Y3.c_2.a(bitmap)
    }

    private val bottomOffsetDp: Float
        get() {
            // Adjust bottom offset based on radar visibility
            val hasRadars = radarController.state.hasPlayableFrames
            // The footer area is reserved only while the radar has playable frames. With no
            // frames, 8dp at density 2.625 gives 21px.
            val radarAreaHeight = if (hasRadars) footerPadding else 0.0f
            return (padding.toFloat() + radarAreaHeight)
        }
    private val bottomOffsetPx: Int
        get() = (bottomOffsetDp * mapView.resources.displayMetrics.density).roundToInt()

    private val sidePaddingPx: Int
        get() = (sidePaddingDp * mapView.resources.displayMetrics.density).roundToInt()
    private fun centerPoint(): Point {
        // The zoom anchor sits at the centre of the padded area. For example, 1080x1920 with 21px
        // padding gives (550, 949); integer division truncates.
        return Point((mapView.width + sidePaddingPx) / 2, (mapView.height - bottomOffsetPx) / 2)
    }

    private fun setCurrentLocation(pos: LatLng) {
        val map = googleMap
        if (map == null) {
            // Only the latest location is kept until the map is ready.
            pendingLocation = pos
            return
        }
        val currentSeletedMarker = selectedMarker

        // A single location marker is reused and moved, not added again.
        if (currentSeletedMarker != null) {
            currentSeletedMarker.d(pos)
        } else {
            val markerOptions =
                Y3.f_2()
                    .F(pos)
                    // 画像の中心を座標に合わせる (Center-Center)
                    .b(0.5f, 0.5f)
                    .I(5f)

            val icon = createPinIcon()
            if (icon != null) {
                markerOptions.B(icon)
            }
            selectedMarker = map.a(markerOptions)
        }

        val zoomThreshold = 11.526f
        // When map.e().b is below zoomThreshold, zoomThreshold is passed along with pos. Otherwise
        // only pos is passed.
        val zoom =
            if (map.e().b < zoomThreshold) {
                W3.b_2.b(pos, zoomThreshold)
            } else {
                W3.b_2.a(pos)
            }
        map.c(zoom)
    }

    private fun notifyMapTypeChanged(satellite: Boolean) {
        methodChannel.c(
            "onChangeMapType",
            mapOf(
                "mapType" to if (satellite) "satellite" else "standard",
            ),
        )
    }

    private fun notifyRequestCurrentLocation() {
        methodChannel.c(
            "onRequestCurrentLocation",
            null,
        )
    }

    private fun notifyTapRefresh() {
        methodChannel.c("onTapRefresh", null)
    }

    private fun resumeMapView() {
        mapView.e()
        // Force refresh map state
        mapView.postInvalidate()
    }

    private fun addPinMarkers(pins: List<*>) {
        val map = googleMap ?: return
        map.d()
        var firstPinLocation: LatLng? = null
        pins.forEach { item ->
            val pin = item as Map<*, *>
            val name = pin["mountainName"] as? String ?: ""
            val lat = (pin["latitude"] as? Number)?.toDouble()
            val lon = (pin["longitude"] as? Number)?.toDouble()

            if (lat != null && lon != null) {
                val position = LatLng(lat, lon)
                if (firstPinLocation == null) {
                    firstPinLocation = position
                }

                // A missing or unrecognised mountainType falls back to the "none" pin.
                val mountainType = pin["mountainType"] as? String ?: "none"

                val iconName =
                    when (mountainType) {
                        "100" -> "mountain_type_100_pin"
                        "200" -> "mountain_type_200_pin"
                        "300" -> "mountain_type_300_pin"
                        else -> "mountain_type_none_pin"
                    }

                // Get icon resource ID
                val iconResId =
                    mapView.resources.getIdentifier(
                        iconName,
                        "mipmap",
                        mapView.context.packageName
                    )

                val markerOptions =
                    Y3.f_2()
                        .F(position)
                        .H(name)

                val snippet = pin["seaLevelString"] as? String
                if (!snippet.isNullOrEmpty()) {
                    markerOptions.G(snippet)
                }

                // getIdentifier returns 0 for a missing resource. The default icon and anchor are
                // then kept.
                if (iconResId != 0) {
                    markerOptions
                        .B(Y3.c_2.b(iconResId))
                        // Bottom-Center align for icon
                        .b(0.5f, 1.0f)
                }

                markerOptions.I(10f)

                val marker = map.a(markerOptions)
                // The tap handlers and the info window read this pin Map back through marker.b().
                marker?.e(pin)
            }
        }
    }

    private fun setRadarVisible(visible: Boolean) {
        radarController.setRadarEnabled(visible)
        // Padding is reapplied because the bottom offset depends on the radar state.
        googleMap?.let { applyPadding(it) }
    }

    /**
     * Assign radar data to controller.
     */
    private fun setRadars(radars: List<RadarFrame>) {
        radarController.setFrames(radars)
        // New frames can change hasPlayableFrames, so the bottom padding is recomputed.
        googleMap?.let { applyPadding(it) }
    }

    /**
     * Register the method call handler.
     */
    private fun registerMethodHandler() {
        methodChannel.e { call, result ->
            onMethodCall(this, call, result)
        }
    }

    /**
     * Zoom on map.
     */
    private fun zoomIn() {
        val map = googleMap ?: return
        val cameraUpdate = W3.b_2.c(1f, centerPoint())
        map.c(cameraUpdate)
    }

    private fun zoomOut() {
        val map = googleMap ?: return
        val cameraUpdate = W3.b_2.c(-1f, centerPoint())
        map.c(cameraUpdate)
    }

    /**
     * This init block is last, so every property above is initialized before the view is attached
     * and callbacks are registered.
     */
    init {
        W3.e_2.a(context)

        container.addView(mapView, FrameLayout.LayoutParams(-1, -1))

        // Pass initial map type to the controls
        val initialMapType = creationParams["mapType"] as? String
        // The controls get the initial map type before they are attached to the container.
        mapCallbacks.setSatelliteEnabled(initialMapType == "satellite")
        mapCallbacks.attach(container)

        registerMethodHandler()

        mapView.b(null)
        mapView.a(this)
    }
}
