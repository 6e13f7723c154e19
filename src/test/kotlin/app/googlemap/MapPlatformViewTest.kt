/*
 * Exercises the view built by MapViewFactory through MapFixture. Pins become tagged markers, and a
 * centre marker tracks the camera target. Three distance rings with label markers are resized and
 * recentred as the camera moves. Only taps on a pin and its info window reach Dart. Dispose
 * removes the rings and helper markers but keeps the pins.
 */
package app.googlemap

import app.MapFixture
import app.R
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapPlatformViewTest {
    private val fuji = mapOf(
        "mountainName" to "Fuji", "latitude" to 35.36, "longitude" to 138.73,
        "mountainType" to "300", "seaLevelString" to "3776m",
    )
    /**
     * MapViewFactory is passed in place of the registered google_map factory. The second pin has
     * no coordinates and gives no marker.
     */
    private val fixture = MapFixture(
        mapOf("pins" to listOf(fuji, mapOf("mountainName" to "Nowhere"))),
        factory = { activity, messenger -> MapViewFactory(activity, messenger) },
    )
    private val map = fixture.map

    /**
     * Helper markers are told apart by string tags, while pins carry their Dart map as the tag.
     */
    private fun tagged(tag: String) = map.markers.filter { it.tag == tag }

    @Test
    fun pinsAndACentreMarkerThatFollowsTheCamera() {
        val pin = map.markers.single { it.tag is Map<*, *> }
        assertEquals(listOf("Fuji", "3776m"), listOf(pin.title, pin.snippet))
        assertEquals(R.mipmap.mountain_type_300_pin, pin.iconDescriptor!!.resourceId)
        assertSame(fuji, pin.tag)
        assertEquals(10f, pin.zIndex)

        val centre = tagged("__center__").single()
        assertEquals(map.cameraPosition.target, centre.position)
        map.moveCamera(CameraUpdateFactory.newLatLng(LatLng(36.0, 139.0)))
        // The test idles before checking, so the centre marker is not required to follow within
        // the camera call itself.
        fixture.idle()
        assertEquals(LatLng(36.0, 139.0), centre.position)
    }

    @Test
    fun threeRingsStepWithTheVisibleSpanAndFollowTheCamera() {
        // 800px at density 2 and zoom 5 show about 17.6 degrees of longitude: 200km rings.
        assertEquals(listOf(200_000.0, 400_000.0, 600_000.0), map.circles.map { it.radius })
        // At zoom 7.55 the span is about 3 degrees: 50km rings around the new centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(35.0, 138.0), 7.55f))
        fixture.idle()
        assertEquals(listOf(50_000.0, 100_000.0, 150_000.0), map.circles.map { it.radius })
        map.circles.forEach {
            assertEquals(35.0, it.center.latitude, 0.01)
            assertEquals(138.0, it.center.longitude, 0.01)
        }
        // Each of the three rings has one label marker.
        assertEquals(3, tagged("__radius_label__").size)

        val rings = map.circles.toList()
        // Going from zoom 7.55 to 8.55 halves the visible span, and the ring step falls from 50km
        // to 20km.
        map.moveCamera(CameraUpdateFactory.zoomBy(1f, android.graphics.Point(400, 400)))
        fixture.idle()
        // The ring list equals the earlier one, so the existing circles are resized instead of
        // being replaced.
        assertEquals(rings, map.circles)
        assertEquals(listOf(20_000.0, 40_000.0, 60_000.0), map.circles.map { it.radius })
        assertEquals(3, tagged("__radius_label__").size)
    }

    @Test
    fun tapsMethodsAndDispose() {
        // Taps on the centre marker and on a ring label send nothing; only the pin and its info
        // window reach Dart.
        map.tapMarker(map.markers.single { it.tag is Map<*, *> })
        map.tapInfoWindow()
        map.tapMarker(tagged("__center__").single())
        map.tapMarker(tagged("__radius_label__").first())
        assertEquals(listOf("onPinTap" to fuji, "onCalloutTap" to fuji), fixture.sent().map { it.method to it.arguments })

        assertEquals("success", fixture.call("onResumeFromFlutter")?.kind)
        // This view answers setRadars with notImplemented.
        assertEquals("notImplemented", fixture.call("setRadars")?.kind)
        fixture.view.dispose()
        // After dispose the rings are gone and only the pin marker is left, since the centre and
        // label markers are removed.
        assertTrue(map.circles.isEmpty())
        assertEquals(listOf(fuji), map.markers.map { it.tag })
        assertEquals("destroyed", fixture.mapView.state)
    }
}
