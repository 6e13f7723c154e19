/*
 * Runs MainActivity under Robolectric and creates view 0 through the registered google_map
 * factory, with two pins and three radar frames. It adds the view to the content view and drains
 * the main looper so that work posted during creation runs. It then reads the GoogleMap from the
 * view's first child. It prints every call recorded on the Dart executor along with the map's
 * type, camera, padding, markers and tile overlays. Finally it draws the whole window into
 * target/start.png.
 */
package app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import com.google.android.gms.maps.MapView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start (README): runs MainActivity and plays Dart's part, creating the google_map view as Dart would,
 * then prints what was sent to Dart and what the map shows, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = activity.flutterEngine!!
        val params = mapOf(
            "mapType" to "standard",
            "pins" to listOf(
                mapOf("mountainName" to "Fuji", "latitude" to 35.3606, "longitude" to 138.7274,
                    "mountainType" to "100", "seaLevelString" to "3776m"),
                mapOf("mountainName" to "Tateyama", "latitude" to 36.5758, "longitude" to 137.6197,
                    "mountainType" to "200", "seaLevelString" to "3015m"),
            ),
            "radars" to (0..2).map {
                // Frame i gets tiles under target/radar/i and the label 12:i0, giving 12:00, 12:10
                // and 12:20, and only frame 1 is marked current.
                mapOf("url" to "file:target/radar/$it/{z}/{x}/{y}.png", "timestamp" to "12:${it}0", "isCurrent" to (it == 1))
            },
        )
        val platformView = engine.platformViewsController.registry.getFactory("google_map")!!
            .create(activity, 0, params)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(platformView.getView())
        // Without this idle, callbacks queued while the view was created would not have run, and
        // the map read below could still be empty.
        shadowOf(Looper.getMainLooper()).idle()

        // The platform view is a container whose first child is the MapView.
        val map = ((platformView.getView() as ViewGroup).getChildAt(0) as MapView).map!!

        println("Sent to Dart:")
        engine.dartExecutor.sent.forEach { (channel, call) -> println("  $channel: $call") }
        println("Map: type ${map.mapType}, ${map.cameraPosition}, padding ${map.padding.toList()}")
        map.markers.forEach { println("  marker '${it.title}' at ${it.position}, snippet ${it.snippet}") }
        map.tileOverlays.forEach {
            println("  radar overlay: transparency ${it.transparency}, visible ${it.isVisible}, ${it.tileProvider}")
        }

        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the image covers the whole window,
        // including controls drawn over the map.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }
}
