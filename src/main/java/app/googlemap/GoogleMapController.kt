/*
 * Hosts a Google Maps MapView inside a FrameLayout as a Flutter platform view, with a per-view
 * MethodChannel used in both directions. Flutter calls arrive through the companion's
 * onMethodCall, while marker taps and the overlay controls' map-type, location and refresh actions
 * go back as channel invocations. The GoogleMap arrives asynchronously in onMapReady, so earlier
 * calls are held until then: a location waits in pendingLocation, and radar frames set
 * radarsInitialized so the creation-time radars don't overwrite them. Bottom padding depends on
 * radar state, so setting frames or toggling radar re-applies it, and zoom focuses on the padded
 * area.
 */
package app.googlemap

import app.config.MapResources
import app.log.Logger
import io.flutter.plugin.platform.PlatformView
import radar.MapSearchControlsController
import radar.RadarController
import radar.RadarFrame
import radar.FooterPadding

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.roundToInt

/**
 * GoogleMapPlatformView, PlatformView interface for Flutter, using Google Maps SDK
 */
internal class GoogleMapController(
    context: Context,
    private val viewId: Int,
    messenger: BinaryMessenger,
    private val creationParams: Map<*, *>,
) : PlatformView,
    OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener,
    GoogleMap.OnInfoWindowClickListener {
    companion object {
        /**
         * Base bottom offset in dp, used before FooterPadding is added.
         */
        private const val BASE_BOTTOM_OFFSET_DP = 8

        /**
         * Dispatches one Flutter call against the given controller. Each known method replies
         * success, even a setCurrentLocation with a missing coordinate, so Flutter gets no error
         * from these.
         */
        private fun onMethodCall(
            self: GoogleMapController,
            call: MethodCall,
            result: MethodChannel.Result,
        ) {
            when (call.method) {
                "onResumeFromFlutter" -> {
                    self.resumeMapView()
                    result.success(null)
                }

                "setRadars" -> {
                    // A missing radars argument becomes an empty list. The flag is set first so
                    // that a later onMapReady skips the creation-param radars.
                    val radars = call.argument<List<Map<String, Any>>>("radars") ?: emptyList()
                    self.radarsInitialized = true
                    self.setRadars(RadarFrame.parseFrames(radars))
                    result.success(null)
                }

                "setCurrentLocation" -> {
                    val lat = call.argument<Double>("latitude")
                    val lng = call.argument<Double>("longitude")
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
     * The channel name ends with viewId, so several map views each talk on their own channel.
     */
    private val methodChannel: MethodChannel =
        MethodChannel(messenger, "jp.or.jwa.tenkijpyama.google_map/channel_$viewId")
    private val container = FrameLayout(context)
    private val mapView = MapView(context)
    /**
     * Null until onMapReady. Methods that touch the map either return early or defer while it is
     * null.
     */
    private var googleMap: GoogleMap? = null
    private val radarController = RadarController()
    private val sidePaddingDp = 8f
    /**
     * Holds the latest location received before the map was ready, and onMapReady applies and
     * clears it.
     */
    private var pendingLocation: LatLng? = null
    private var locationMarker: Marker? = null
    private var radarsInitialized = false
    /**
     * Overlay UI callbacks. A map-type change is applied locally only once the map exists, but it
     * is always reported to Flutter.
     */
    private val controls =
        MapSearchControlsController(
            radarState = { radarController.state },
            onToggleRadar = { setRadarVisible(it) },
            onToggleOpacity = { radarController.toggleOpacity() },
            onTogglePlay = { radarController.togglePlay() },
            onSeek = { index -> radarController.selectFrame(index, true) },
            onChangeMapType = { satellite ->
                googleMap?.let { applyMapType(it, satellite) }
                notifyMapTypeChanged(satellite)
            },
            onZoomIn = { zoomIn() },
            onZoomOut = { zoomOut() },
            onTapRefresh = { notifyTapRefresh() },
            onRequestCurrentLocation = { notifyRequestCurrentLocation() },
        )

    override fun getView(): View {
        return container
    }

    /**
     * Order matters here: padding and map type are set before the first camera move, and pins are
     * added before the pending location because addPinMarkers calls map.clear(), which would
     * remove the location marker.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        configureMap(googleMap)
        applyMapStyle(googleMap)
        applyPadding(googleMap)
        val initialMapType = creationParams["mapType"] as? String
        applyMapType(googleMap, initialMapType == "satellite")
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(38.000, 137.099),
                5.044f
            )
        )
        addPinMarkers(creationParams["pins"] as? List<*> ?: emptyList<Any>())
        radarController.attachToMap(googleMap)
        // Radars sent through setRadars before the map was ready take precedence over the ones in
        // creationParams.
        if (!radarsInitialized) {
            @Suppress("UNCHECKED_CAST")
            val initialRadars = (creationParams["radars"] as? List<Map<String, Any?>>) ?: emptyList()
            setRadars(RadarFrame.parseFrames(initialRadars))
        }
        pendingLocation?.let {
            pendingLocation = null
            setCurrentLocation(it)
        }
    }

    override fun onInfoWindowClick(marker: Marker) {
        // Markers without a Map tag, such as the current-location marker, produce no callback.
        val pin = marker.tag as? Map<*, *> ?: return
        // Tap callback
        methodChannel.invokeMethod("onCalloutTap", pin)
    }

    /**
     * Returning false lets the map's default behaviour run, which opens the info window. Untagged
     * markers return true, which consumes the tap.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        val pin = marker.tag as? Map<*, *> ?: return true
        methodChannel.invokeMethod("onPinTap", pin)
        return false
    }

    override fun dispose() {
        // The handler is removed first so that no Flutter call reaches the controller while the
        // map view is being torn down.
        methodChannel.setMethodCallHandler(null)
        controls.dispose()
        radarController.detach()
        locationMarker = null
        mapView.onPause()
        mapView.onDestroy()
    }

    private fun applyMapType(googleMap: GoogleMap, useSatellite: Boolean) {
        googleMap.mapType = if (useSatellite) GoogleMap.MAP_TYPE_SATELLITE else GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * Only the left and bottom edges get padding, since setPadding takes left, top, right and
     * bottom in pixels.
     */
    private fun applyPadding(googleMap: GoogleMap) {
        val side = sidePaddingPx
        val bottom = bottomOffsetPx
        googleMap.setPadding(side, 0, 0, bottom)
    }

    /**
     * Apply map style.
     */
    private fun applyMapStyle(googleMap: GoogleMap) {
        // The style hides the point-of-interest features. A false return or an exception is only
        // logged, and the default style stays in place.
        try {
            val style = """
                [
                  {
                    "featureType": "poi",
                    "stylers": [ { "visibility": "off" } ]
                  }
                ]
            """.trimIndent()
            val styleOptions = MapStyleOptions(style)
            val success = googleMap.setMapStyle(styleOptions)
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
    private fun configureMap(googleMap: GoogleMap) {
        // Built-in zoom buttons are off because the overlay controls call zoomIn and zoomOut. Tilt
        // and rotation are disabled, and zoom is bounded to a fixed range.
        googleMap.uiSettings.isZoomControlsEnabled = false
        googleMap.uiSettings.isZoomGesturesEnabled = true
        googleMap.uiSettings.isTiltGesturesEnabled = false
        googleMap.uiSettings.isScrollGesturesEnabled = true
        googleMap.uiSettings.isMapToolbarEnabled = false
        googleMap.uiSettings.isRotateGesturesEnabled = false
        googleMap.setOnInfoWindowClickListener(this)
        googleMap.setOnMarkerClickListener(this)
        googleMap.setMinZoomPreference(4.848f)
        googleMap.setMaxZoomPreference(13.469f)
        val adapter = MarkerInfoWindowAdapter(mapView.context)
        googleMap.setInfoWindowAdapter(adapter)
    }

    private fun createLocationIcon(): BitmapDescriptor? {
        // Returns null when the drawable is missing or has no intrinsic size, in which case the
        // marker keeps the default icon.
        val drawable: Drawable = mapView.context.getDrawable(MapResources.locationIcon) ?: return null
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        if (width <= 0 || height <= 0) {
            return null
        }
        // Draws the drawable into a bitmap at its intrinsic size, because the marker icon is built
        // from a bitmap.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, width, height)
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Adds FooterPadding.value only while the radar has playable frames, so the bottom padding
     * clears the radar footer. Otherwise the offset is the 8dp base.
     */
    private val bottomOffsetDp: Float
        get() {
            // Adjust bottom offset based on radar visibility
            val hasRadars = radarController.state.hasPlayableFrames
            val radarAreaHeight = if (hasRadars) FooterPadding.value else 0.0f
            return (BASE_BOTTOM_OFFSET_DP.toFloat() + radarAreaHeight)
        }
    /**
     * For example, 8dp at density 2.75 gives 22px, and roundToInt rounds to the nearest pixel.
     */
    private val bottomOffsetPx: Int
        get() = (bottomOffsetDp * mapView.resources.displayMetrics.density).roundToInt()

    private val sidePaddingPx: Int
        get() = (sidePaddingDp * mapView.resources.displayMetrics.density).roundToInt()
    /**
     * Centre of the padded viewport. With width 1080, height 1920 and 24px of side and bottom
     * padding, x = (1080 + 24) / 2 = 552 and y = (1920 - 24) / 2 = 948, using integer division.
     */
    private fun centerPoint(): Point {
        return Point((mapView.width + sidePaddingPx) / 2, (mapView.height - bottomOffsetPx) / 2)
    }

    private fun setCurrentLocation(pos: LatLng) {
        val map = googleMap
        if (map == null) {
            pendingLocation = pos
            return
        }
        val currentLocationMarker = locationMarker

        // An existing marker is moved rather than re-added, so repeated updates keep a single
        // location marker.
        if (currentLocationMarker != null) {
            currentLocationMarker.position = pos
        } else {
            val markerOptions =
                MarkerOptions()
                    .position(pos)
                    // 画像の中心を座標に合わせる (Center-Center)
                    .anchor(0.5f, 0.5f)
                    .zIndex(5f)

            // Without an icon the marker keeps the default pin image.
            val icon = createLocationIcon()
            if (icon != null) {
                markerOptions.icon(icon)
            }
            locationMarker = map.addMarker(markerOptions)
        }

        val zoomThreshold = 11.526f
        // When map.cameraPosition.zoom is below zoomThreshold, zoomThreshold is passed along with pos. Otherwise
        // only pos is passed.
        val cameraUpdate =
            if (map.cameraPosition.zoom < zoomThreshold) {
                CameraUpdateFactory.newLatLngZoom(pos, zoomThreshold)
            } else {
                CameraUpdateFactory.newLatLng(pos)
            }
        map.animateCamera(cameraUpdate)
    }

    /**
     * Flutter receives "satellite" or "standard". onMapReady and init treat any value other than
     * "satellite" as the normal map.
     */
    private fun notifyMapTypeChanged(satellite: Boolean) {
        methodChannel.invokeMethod(
            "onChangeMapType",
            mapOf(
                "mapType" to if (satellite) "satellite" else "standard",
            ),
        )
    }

    private fun notifyRequestCurrentLocation() {
        methodChannel.invokeMethod(
            "onRequestCurrentLocation",
            null,
        )
    }

    private fun notifyTapRefresh() {
        methodChannel.invokeMethod("onTapRefresh", null)
    }

    private fun resumeMapView() {
        // Forwards the resume lifecycle event to the MapView. The Flutter side triggers it through
        // onResumeFromFlutter.
        mapView.onResume()
        // Force refresh map state
        mapView.postInvalidate()
    }

    private fun addPinMarkers(pins: List<*>) {
        // Does nothing before the map is ready. map.clear() removes all existing markers, the
        // location marker included, before the pins are added.
        val map = googleMap ?: return
        map.clear()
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

                val mountainType = pin["mountainType"] as? String ?: "none"

                // Unknown or missing mountainType values fall back to the none icon.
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
                    MarkerOptions()
                        .position(position)
                        .title(name)

                val snippet = pin["seaLevelString"] as? String
                if (!snippet.isNullOrEmpty()) {
                    markerOptions.snippet(snippet)
                }

                // getIdentifier returns 0 when no mipmap has that name, and the marker then keeps
                // the default icon and default anchor.
                if (iconResId != 0) {
                    markerOptions
                        .icon(BitmapDescriptorFactory.fromResource(iconResId))
                        // Bottom-Center align for icon
                        .anchor(0.5f, 1.0f)
                }

                // zIndex 10 draws pins above the location marker, which uses 5.
                markerOptions.zIndex(10f)

                val marker = map.addMarker(markerOptions)
                // The tap handlers and the info window read this pin Map back through marker.tag.
                marker?.tag = pin
            }
        }
    }

    private fun setRadarVisible(visible: Boolean) {
        radarController.setRadarEnabled(visible)
        // Re-applies padding because bottomOffsetDp reads the radar state that this call may
        // change.
        googleMap?.let { applyPadding(it) }
    }

    /**
     * Assign radar data to controller.
     */
    private fun setRadars(radars: List<RadarFrame>) {
        radarController.setFrames(radars)
        // New frames can change hasPlayableFrames, so the bottom padding is recomputed. Before
        // onMapReady only the frames are stored.
        googleMap?.let { applyPadding(it) }
    }

    /**
     * Register the method call handler.
     */
    private fun registerMethodHandler() {
        // The lambda hands this controller to the companion's dispatcher.
        methodChannel.setMethodCallHandler { call, result ->
            onMethodCall(this, call, result)
        }
    }

    /**
     * Zoom on map.
     */
    private fun zoomIn() {
        val map = googleMap ?: return
        // zoomBy with a focus point keeps that point fixed on screen, so zooming stays centred on
        // the padded viewport rather than the raw view.
        val cameraUpdate = CameraUpdateFactory.zoomBy(1f, centerPoint())
        map.animateCamera(cameraUpdate)
    }

    private fun zoomOut() {
        val map = googleMap ?: return
        val cameraUpdate = CameraUpdateFactory.zoomBy(-1f, centerPoint())
        map.animateCamera(cameraUpdate)
    }

    init {
        // This block runs after all property initialisers, so mapView and controls already exist
        // here.
        MapsInitializer.initialize(context)

        container.addView(
            mapView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )

        // Pass initial map type to the controls
        val initialMapType = creationParams["mapType"] as? String
        controls.updateMapType(initialMapType == "satellite")
        controls.attach(container)

        registerMethodHandler()

        // The MapView lifecycle starts with onCreate before getMapAsync. onMapReady arrives later,
        // and only then is googleMap set.
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }
}
