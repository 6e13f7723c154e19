/*
 * Drives the google_map view through MapFixture and checks both what it does to the map and what
 * it sends to Dart. This covers the initial camera, zoom limits, style, padding and map type, and
 * pins turned into markers. It also covers taps forwarded as onPinTap and onCalloutTap, the
 * current-location marker followed by the camera, and resume, unknown-method and dispose handling.
 */
package app.googlemap

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.MapFixture
import app.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GoogleMapControllerTest {
    private val fuji = mapOf(
        "mountainName" to "Fuji", "latitude" to 35.36, "longitude" to 138.73,
        "mountainType" to "100", "seaLevelString" to "3776m",
    )
    /**
     * Kita has no sea-level string and a type with no icon of its own, so it exercises the
     * missing-snippet path and the fallback-icon path.
     */
    private val kita = mapOf("mountainName" to "Kita", "latitude" to 35.67, "longitude" to 138.24, "mountainType" to "9")
    private val radars = listOf(mapOf("url" to "file:/tiles/{z}/{x}/{y}.png", "timestamp" to "12:00"))

    /**
     * Collects visible TextView texts depth-first, so a line that is hidden drops out of the list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.visibility == View.VISIBLE) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun creationSetsCameraZoomLimitsStylePaddingAndMapType() {
        val satellite = MapFixture(mapOf("mapType" to "satellite", "radars" to radars)).map
        assertEquals(LatLng(38.0, 137.099), satellite.cameraPosition.target)
        assertEquals(5.044f, satellite.cameraPosition.zoom)
        assertEquals(4.848f, satellite.minZoom)
        assertEquals(13.469f, satellite.maxZoom)
        assertTrue(satellite.mapStyle!!.json.contains("\"featureType\": \"poi\""))
        // 8dp at density 2; the footer's 85dp is added while frames can play.
        assertEquals(listOf(16, 0, 0, 186), satellite.padding.toList())
        assertEquals(2, satellite.mapType)

        // The hybrid value gives type 1 (MAP_TYPE_NORMAL), while satellite gave 2. With radars the
        // bottom padding was 16 + 85 × 2 = 186px; without them it is only the 16px margin.
        val standard = MapFixture(mapOf("mapType" to "hybrid")).map
        assertEquals(listOf(16, 0, 0, 16), standard.padding.toList())
        assertEquals(1, standard.mapType)
    }

    @Test
    fun pinsBecomeMarkersWithTypeIconAndTag() {
        // The third pin has no coordinates and yields no marker, so only two markers exist.
        val map = MapFixture(mapOf("pins" to listOf(fuji, kita, mapOf("mountainName" to "Nowhere")))).map
        val (first, second) = map.markers.also { assertEquals(2, it.size) }

        assertEquals("Fuji", first.title)
        assertEquals("3776m", first.snippet)
        assertEquals(LatLng(35.36, 138.73), first.position)
        assertEquals(R.mipmap.mountain_type_100_pin, first.iconDescriptor!!.resourceId)
        // An anchor of (0.5, 1.0) puts the icon's bottom centre on the coordinate, and zIndex 10
        // draws pins above markers with a lower zIndex.
        assertEquals(listOf(0.5f, 1.0f, 10f), listOf(first.anchorU, first.anchorV, first.zIndex))
        // The tag is the very map that came from Dart, which is what later taps send back.
        assertSame(fuji, first.tag)
        assertNull(second.snippet)
        assertEquals(R.mipmap.mountain_type_none_pin, second.iconDescriptor!!.resourceId)
    }

    @Test
    fun tappingPinAndInfoWindowNotifiesDart() {
        val fixture = MapFixture(mapOf("pins" to listOf(fuji, kita)))
        val map = fixture.map
        map.tapMarker(map.markers[0])
        // The info window shows the title and then the snippet behind its prefix.
        assertEquals(listOf("Fuji", "標高: 3776m"), texts(map.infoWindow!!))
        // The second child of the info window is the icon taken from InfoResources.infoIcon.
        val icon = (map.infoWindow as ViewGroup).getChildAt(1) as ImageView
        assertEquals(R.drawable.ic_info_window, shadowOf(icon.drawable).createdFromResId)
        map.tapInfoWindow()
        // Tapping a pin and then its info window sends exactly these two calls, each carrying the
        // pin's original map.
        assertEquals(listOf("onPinTap" to fuji, "onCalloutTap" to fuji), fixture.sent().map { it.method to it.arguments })

        map.tapMarker(map.markers[1])
        // Kita has no snippet, so only its title stays visible.
        assertEquals(listOf("Kita"), texts(map.infoWindow!!))

        fixture.call("setCurrentLocation", mapOf("latitude" to 35.0, "longitude" to 138.0))
        val location = map.markers.last()
        map.tapMarker(location)
        // The current-location marker is added last. Tapping it sends nothing and opens no info
        // window, so the count stays at three.
        assertEquals(3, fixture.sent().size)
        assertTrue(map.infoWindowMarker != location)
    }

    @Test
    fun currentLocationMarkerIsPlacedMovedAndFollowedByCamera() {
        // With ready = false the call is answered before the looper runs, and the marker and
        // camera change appear only after idle.
        val fixture = MapFixture(emptyMap<String, Any>(), ready = false)
        assertEquals("success", fixture.call("setCurrentLocation", mapOf("latitude" to 35.0, "longitude" to 138.0))?.kind)
        fixture.idle()
        val map = fixture.map
        val marker = map.markers.single()
        assertEquals(LatLng(35.0, 138.0), marker.position)
        // An anchor of (0.5, 0.5) centres the location mark on the fix, unlike the bottom-anchored
        // pins.
        assertEquals(listOf(0.5f, 0.5f), listOf(marker.anchorU, marker.anchorV))
        assertEquals(LatLng(35.0, 138.0), map.cameraPosition.target)
        // The first fix zooms to 11.526. Later fixes keep whatever zoom the map has (12.5 here)
        // and only recentre.
        assertEquals(11.526f, map.cameraPosition.zoom)

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(30.0, 130.0), 12.5f))
        fixture.call("setCurrentLocation", mapOf("latitude" to 36.0, "longitude" to 139.0))
        // The same Marker object is moved rather than replaced.
        assertSame(marker, map.markers.single())
        assertEquals(LatLng(36.0, 139.0), marker.position)
        assertEquals(LatLng(36.0, 139.0), map.cameraPosition.target)
        assertEquals(12.5f, map.cameraPosition.zoom)

        // A fix without a longitude is still answered with success, and the view logs exactly one
        // warning under its tag.
        assertEquals("success", fixture.call("setCurrentLocation", mapOf("latitude" to 1.0))?.kind)
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("GoogleMapPlatformView").single().type)
    }

    @Test
    fun resumeUnknownMethodAndDispose() {
        val fixture = MapFixture(mapOf("radars" to radars))
        assertEquals("success", fixture.call("onResumeFromFlutter")?.kind)
        assertEquals("resumed", fixture.mapView.state)
        assertEquals("notImplemented", fixture.call("zoomTo")?.kind)

        val map = fixture.map
        // Disposing removes the channel handler, leaves only the map in the container, clears the
        // tile overlays and destroys the MapView.
        fixture.view.dispose()
        assertEquals(false, fixture.dart.hasHandler(fixture.channel))
        assertEquals(1, (fixture.view.getView() as ViewGroup).childCount)
        assertTrue(map.tileOverlays.isEmpty())
        assertEquals("destroyed", fixture.mapView.state)
    }
}
