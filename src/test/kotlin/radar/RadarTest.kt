/*
 * Checks how radar frames pick, replace, play and cache the tile overlay on the stub map. Each
 * frame's template points into a temporary folder where only tile x=1, y=2 at zoom 3 exists, and
 * that tile holds the frame's name, so reading it back names the frame on screen. Tests tap, touch
 * the slider or call setRadars, and let time pass with idle(n).
 */
package radar

import android.util.Log
import app.MapFixture
import com.google.android.gms.maps.model.TileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RadarTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A frame whose tile 1/2 at zoom 3 is a file holding [name]. */
    private fun frame(i: Int, current: Boolean = false): Map<String, Any> {
        val name = "f$i"
        File(folder.root, "$name/3/1/2.png").apply { parentFile!!.mkdirs() }.writeText(name)
        // {z}/{x}/{y} are filled in, so getTile(1, 2, 3) reads f<i>/3/1/2.png.
        return mapOf("url" to "file:${folder.root}/$name/{z}/{x}/{y}.png", "timestamp" to "12:${i}0", "isCurrent" to current)
    }

    private val MapFixture.overlay get() = map.tileOverlays.single()

    private fun MapFixture.shownFrame() = String(overlay.tileProvider!!.getTile(1, 2, 3)!!.data!!)

    @Test
    fun framesChooseTheOverlayAndSetRadarsWins() {
        val invalid = listOf(mapOf("url" to "file:/x"), mapOf("url" to 5, "timestamp" to "12:50"))
        val fixture = MapFixture(mapOf("radars" to listOf(frame(0), frame(1), frame(2)) + invalid))
        // No frame is current, and the two malformed entries (one with no timestamp, one with a
        // non-string url) are dropped, so f1 of the three valid frames is shown.
        assertEquals("f1", fixture.shownFrame())
        assertEquals(0f, fixture.overlay.transparency)

        // Before the map is ready, a later setRadars replaces the initial frames; its current
        // frame, f4, shows after idle().
        val early = MapFixture(mapOf("radars" to listOf(frame(0))), ready = false)
        early.call("setRadars", mapOf("radars" to listOf(frame(3), frame(4, current = true), frame(5))))
        early.idle()
        assertEquals("f4", early.shownFrame())
        early.call("setRadars", mapOf("radars" to emptyList<Any>()))
        assertTrue(early.map.tileOverlays.isEmpty())
    }

    @Test
    fun playStepsEveryTwoSecondsUntilTheLastFrameAndPauseOrSeekStopsIt() {
        val fixture = MapFixture(mapOf("radars" to listOf(frame(0, current = true), frame(1), frame(2), frame(3))))
        val play = fixture.corner(right = false, top = false)[0]
        fixture.tap(play)
        // Frames step every two seconds: after one second f0 still shows, and after two, f1.
        fixture.idle(1)
        assertEquals("f0", fixture.shownFrame())
        fixture.idle(1)
        assertEquals("f1", fixture.shownFrame())
        fixture.tap(play)
        fixture.idle(4)
        assertEquals("f1", fixture.shownFrame())

        fixture.tap(play)
        fixture.touchSlider(-50f)
        fixture.idle(4)
        assertEquals("f0", fixture.shownFrame())

        fixture.tap(play)
        // Starting from f0, three steps take six seconds to reach f3, the last frame; playback
        // stops there rather than wrapping.
        fixture.idle(6)
        assertEquals("f3", fixture.shownFrame())
        fixture.idle(4)
        assertEquals("f3", fixture.shownFrame())
    }

    @Test
    fun aFrameWithTheSameTemplateKeepsTheOverlay() {
        val same = frame(0, current = true)
        val fixture = MapFixture(mapOf("radars" to listOf(same, same + ("timestamp" to "12:10"), frame(2))))
        val overlay = fixture.overlay
        fixture.touchSlider(-214f)
        assertTrue("12:10" in fixture.texts())
        // Moving to a frame with the same template keeps the very same overlay object.
        assertSame(overlay, fixture.overlay)
        fixture.touchSlider(20f)
        assertEquals("f2", fixture.shownFrame())
    }

    @Test
    fun opacityTogglesAndRadarOffHidesOverlayStopsPlaybackAndFooterPadding() {
        val fixture = MapFixture(mapOf("radars" to listOf(frame(0, current = true), frame(1), frame(2))))
        val (toggle, opacity) = fixture.corner(right = true, top = true)
        // TileOverlay's transparency and visibility are fixed at creation, so each change here
        // shows up as a new overlay.
        fixture.tap(opacity)
        assertEquals(0.5f, fixture.overlay.transparency)
        fixture.tap(opacity)
        assertEquals(0f, fixture.overlay.transparency)

        fixture.tap(fixture.corner(right = false, top = false)[0])
        fixture.tap(toggle)
        assertFalse(fixture.overlay.isVisible)
        // Bottom padding is 16 with radar off and 186 with it on, so the footer adds 170 pixels.
        assertEquals(16, fixture.map.padding[3])
        // Playback begun at f0 stopped when radar went off: four seconds later f0 still shows.
        fixture.idle(4)
        assertEquals("f0", fixture.shownFrame())

        fixture.tap(toggle)
        assertTrue(fixture.overlay.isVisible)
        assertEquals(186, fixture.map.padding[3])
    }

    @Test
    fun tilesAreFetchedFromTheTemplateAndCached() {
        val fixture = MapFixture(mapOf("radars" to listOf(frame(0))))
        val provider = fixture.overlay.tileProvider!!
        assertEquals("f0", String(provider.getTile(1, 2, 3)!!.data!!))
        File(folder.root, "f0/3/1/2.png").delete()
        // The deleted file is still served, so the provider caches the tile it read first.
        assertEquals("f0", String(provider.getTile(1, 2, 3)!!.data!!))
        assertNull(provider.getTile(2, 2, 3))

        fixture.call("setRadars", mapOf("radars" to listOf(mapOf("url" to "tiles/{z}/{x}/{y}", "timestamp" to "12:00"))))
        // A template with no scheme gives NO_TILE rather than null, and logs exactly one error
        // under RadarTileProvider.
        assertSame(TileProvider.NO_TILE, fixture.overlay.tileProvider!!.getTile(1, 2, 3))
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("RadarTileProvider").single().type)
    }
}
