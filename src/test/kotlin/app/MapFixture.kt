/*
 * Builds one map platform view with id 7 as the engine would, adds it to the activity's content
 * view and, unless ready is false, drains the main looper. Tests act as Dart through call, which
 * dispatches on this view's channel, and read what the view sent back through sent. They act as
 * the user by touching the Compose overlay that is the container's second child, whose clickable
 * nodes are read from the merged semantics tree sorted by top edge. Every touch ends with idle, so
 * the layout is current before the next lookup.
 */
package app

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import com.google.android.gms.maps.MapView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.platform.PlatformViewFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts MainActivity, creates a map view through a factory as the Flutter engine would (by default the
 * registered google_map one), lays it out on the screen, and plays Dart and the user.
 */
@OptIn(ExperimentalComposeUiApi::class)
class MapFixture(
    params: Map<String, Any?>,
    ready: Boolean = true,
    factory: ((MainActivity, BinaryMessenger) -> PlatformViewFactory)? = null,
) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val dart = activity.flutterEngine!!.dartExecutor
    /**
     * A supplied factory replaces the registered google_map one. The id 7 passed here is what the
     * _7 at the end of channel matches.
     */
    val view = (factory?.invoke(activity, dart) ?: activity.flutterEngine!!.platformViewsController.registry
        .getFactory("google_map")!!).create(activity, 7, params)
    /**
     * Either the view is the MapView itself or it is a container whose first child is the MapView;
     * both layouts are accepted.
     */
    val mapView = view.getView() as? MapView ?: (view.getView() as ViewGroup).getChildAt(0) as MapView
    /**
     * This is a getter, so every read fetches the map again instead of keeping the one from
     * construction.
     */
    val map get() = mapView.map!!
    val channel = "jp.or.jwa.tenkijpyama.google_map/channel_7"

    init {
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view.getView())
        // Passing ready = false lets a test send calls before any queued setup has run.
        if (ready) idle()
    }

    /** Runs the main looper for [seconds] and a few frames more, so that Compose lays out what changed. */
    fun idle(seconds: Long = 0) {
        // The extra 100ms also runs posts that fall due just after the requested time; for
        // example, idle(2) advances 2100ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 100))
        // Robolectric draws no frames, and Compose lays out what changed only when it draws.
        root?.measureAndLayoutForTest()
    }

    fun call(method: String, arguments: Any? = null) = dart.dispatch(channel, method, arguments)

    /**
     * Keeps only the calls on this view's channel, in the order they were sent.
     */
    fun sent(): List<MethodCall> = dart.sent.filter { it.first == channel }.map { it.second }

    /**
     * The second child of the container is the overlay. corner splits it at its midlines, so in an
     * 800px-wide overlay a button centred at x = 700 counts as right. touch sends its events
     * straight to this overlay.
     */
    private val controls: View get() = (view.getView() as ViewGroup).getChildAt(1)

    /** The Compose root of the controls; the other version's view has none. */
    private val root: RootForTest?
        get() = ((view.getView() as? ViewGroup)?.getChildAt(1) as? ViewGroup)?.getChildAt(0) as? RootForTest

    /** The clickable controls, top to bottom, each with its bounds and text. */
    fun buttons(): List<Pair<Rect, String>> =
        root!!.semanticsOwner.getAllSemanticsNodes(true)
            .filter { SemanticsActions.OnClick in it.config }
            .map { it.boundsInRoot to it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }
            .sortedBy { it.first.top }

    /** The texts shown by the controls. */
    fun texts(): List<String> =
        root!!.semanticsOwner.getAllSemanticsNodes(false)
            .flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }

    /** The controls in the corner given, top to bottom. */
    fun corner(right: Boolean, top: Boolean): List<Rect> = buttons().map { it.first }
        .filter { (it.center.x > controls.width / 2) == right && (it.center.y < controls.height / 2) == top }

    fun tap(bounds: Rect) = touch(bounds.center.x, bounds.center.y)

    /**
     * Sends a down and an up at the same point 20ms apart, so the control under that point gets a
     * tap rather than a long press.
     */
    fun touch(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        controls.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        controls.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** A touch on the footer's slider, [fromRight] dp from the right edge, or from the left when negative. */
    fun touchSlider(fromRight: Float) {
        val dp = activity.resources.displayMetrics.density
        val x = if (fromRight < 0) -fromRight * dp else controls.width - fromRight * dp
        // The touch lands 45dp (85 − 40) above the overlay's bottom. At density 2 in an 800px-tall
        // overlay that is y = 710px, and fromRight = 20 gives x = width − 40px.
        touch(x, controls.height - (85 - 40) * dp)
    }
}
