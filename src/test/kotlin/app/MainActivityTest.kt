/*
 * Checks MainActivity's wiring under Robolectric. The google_map factory must be registered. A
 * Dart log call on the platform_log channel must reach Log under the Flutter tag. A line posted
 * from a worker thread must reach Dart once the main looper is idled.
 */
package app

import android.os.Looper
import android.util.Log
import app.googlemap.GoogleMapViewFactory
import app.log.FlutterLogBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "jp.or.jwa.tenkijpyama.platform_log"
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity and
     * engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = activity.flutterEngine!!

    @Test
    fun startRegistersGoogleMapView() {
        assertTrue(engine.platformViewsController.registry.getFactory("google_map") is GoogleMapViewFactory)
    }

    @Test
    fun dartLogLineReachesLoggerAndAnswersSuccess() {
        val args = mapOf("log_level" to "warning", "log_message" to "tile missing")
        assertEquals("success", engine.dartExecutor.dispatch(channel, "flutter_to_android_log", args)?.kind)
        val line = ShadowLog.getLogsForTag("Flutter").single()
        assertEquals(Log.WARN, line.type)
        assertEquals("tile missing", line.msg)

        // Arguments that are not a map are still answered with success, but they write no line, so
        // the count stays at one.
        assertEquals("success", engine.dartExecutor.dispatch(channel, "flutter_to_android_log", "no map")?.kind)
        assertEquals(1, ShadowLog.getLogsForTag("Flutter").size)
    }

    @Test
    fun postLogFromAnotherThreadReachesDart() {
        // join only waits for the worker, so the test also idles the main looper before reading
        // what was sent.
        thread { FlutterLogBridge.postLog(mapOf("line" to "from worker")) }.join()
        shadowOf(Looper.getMainLooper()).idle()

        val (sentOn, call) = engine.dartExecutor.sent.single()
        assertEquals(channel, sentOn)
        assertEquals("android_to_flutter_log", call.method)
        assertEquals(mapOf("line" to "from worker"), call.arguments)
    }
}
