/*
 * Drives the radar map's on-screen controls through MapFixture under Robolectric. It checks the
 * visible texts, the button count, the stub map's camera, type and overlay, and the calls recorded
 * by sent(). Each test builds a fresh fixture, finds buttons by screen corner and taps them in
 * order, so each assertion rests on the state that earlier taps left.
 */
package radar

import app.MapFixture
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapSearchControlsTest {
    /**
     * Seven frames stamped 12:00 to 12:60, with frame 3 marked current, which is why 12:30 shows
     * before any touch.
     */
    private val radars = (0..6).map { mapOf("url" to "file:/r$it/{z}/{x}/{y}", "timestamp" to "12:${it}0", "isCurrent" to (it == 3)) }

    @Test
    fun footerAndLegendShowOnlyWhileRadarHasFrames() {
        val withFrames = MapFixture(mapOf("radars" to radars))
        assertTrue(withFrames.texts().containsAll(listOf("Rain", "12:30", "-3", "h", "Now", "+3", "ON", "MAP")))
        // The three extra buttons exist only while there are frames: 10 with them, 7 without.
        assertEquals(10, withFrames.buttons().size)

        val without = MapFixture(emptyMap<String, Any>())
        assertEquals(listOf("ON", "MAP"), without.texts())
        assertEquals(7, without.buttons().size)
    }

    @Test
    fun radarLegendOpacityPlayAndSliderRespondToTouch() {
        val fixture = MapFixture(mapOf("radars" to radars))
        val legend = fixture.corner(right = false, top = true).single()
        val (toggle, opacity) = fixture.corner(right = true, top = true)
        fixture.tap(legend)
        assertTrue("mm/h" in fixture.texts())
        fixture.tap(legend)
        assertFalse("mm/h" in fixture.texts())

        // With the legend open, turning radar off leaves only OFF and MAP; turning it back on
        // shows the legend closed.
        fixture.tap(legend)
        fixture.tap(toggle)
        assertEquals(listOf("OFF", "MAP"), fixture.texts())
        fixture.tap(toggle)
        assertFalse("mm/h" in fixture.texts())
        assertTrue("Rain" in fixture.texts())

        fixture.tap(opacity)
        assertEquals(0.5f, fixture.map.tileOverlays.single().transparency)
        val play = fixture.corner(right = false, top = false)[0]
        fixture.touchSlider(-50f)
        assertTrue("12:00" in fixture.texts())
        // In the bottom-left corner play comes first and the map-type button last. Playing from
        // frame 0 shows 12:10 after two seconds; once the second tap pauses, four more seconds
        // leave 12:10 in place.
        fixture.tap(play)
        fixture.idle(2)
        assertTrue("12:10" in fixture.texts())
        fixture.tap(play)
        fixture.idle(4)
        assertTrue("12:10" in fixture.texts())
    }

    @Test
    fun mapTypeButtonSwitchesAndNotifiesDart() {
        val fixture = MapFixture(emptyMap<String, Any>())
        val mapType = fixture.corner(right = false, top = false).last()
        fixture.tap(mapType)
        // 2 is the stub's MAP_TYPE_SATELLITE, labelled PHOTO; 1 is MAP_TYPE_NORMAL.
        assertEquals(2, fixture.map.mapType)
        assertTrue("PHOTO" in fixture.texts())
        fixture.tap(mapType)
        assertEquals(1, fixture.map.mapType)
        assertEquals(
            listOf(mapOf("mapType" to "satellite"), mapOf("mapType" to "standard")),
            fixture.sent().filter { it.method == "onChangeMapType" }.map { it.arguments },
        )
    }

    @Test
    fun zoomButtonsZoomByOneAboutThePaddedCentre() {
        val fixture = MapFixture(mapOf("radars" to radars))
        val (zoomIn, zoomOut) = fixture.corner(right = true, top = false)
        fixture.tap(zoomIn)
        // Zooming about the padded centre keeps the target in place. Two steps out from 6.044
        // would give 4.044, so 4.848 is where the minimum zoom stops the second step.
        assertEquals(6.044f, fixture.map.cameraPosition.zoom, 1e-4f)
        assertNear(LatLng(38.0, 137.099), fixture.map.cameraPosition.target)
        fixture.tap(zoomOut)
        fixture.tap(zoomOut)
        assertEquals(4.848f, fixture.map.cameraPosition.zoom, 1e-4f)
        assertNear(LatLng(38.0, 137.099), fixture.map.cameraPosition.target)
    }

    /**
     * The 0.05° tolerance absorbs rounding between a whole-pixel focus point and a padded centre
     * that may sit on a half pixel.
     */
    private fun assertNear(expected: LatLng, actual: LatLng) {
        assertEquals(expected.latitude, actual.latitude, 0.05)
        assertEquals(expected.longitude, actual.longitude, 0.05)
    }

    @Test
    fun myLocationAndRefreshNotifyDart() {
        val fixture = MapFixture(emptyMap<String, Any>())
        fixture.tap(fixture.corner(right = true, top = false).last())
        fixture.tap(fixture.corner(right = true, top = true).last())
        // Only these two calls are sent, in tap order.
        assertEquals(listOf("onRequestCurrentLocation", "onTapRefresh"), fixture.sent().map { it.method })
    }
}
