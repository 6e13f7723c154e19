/*
 * When the Flutter engine is configured, registers a google_map platform view factory bound to the
 * engine's binary messenger and attaches the log bridge to the same engine, so that Dart can
 * create map views and exchange log lines.
 */
package app

import app.googlemap.GoogleMapViewFactory
import app.log.FlutterLogBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The start: registers the google_map platform view and the platform_log bridge on the engine.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass runs first, so the engine's own setup is done before the app adds its
        // view factory and bridge.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        flutterEngine.platformViewsController.registry
            .registerViewFactory("google_map", GoogleMapViewFactory(this, messenger))
        FlutterLogBridge.attach(flutterEngine)
    }
}
