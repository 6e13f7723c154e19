// Stand-in for the Flutter engine (no registry serves it): no Dart VM runs; a run plays Dart through dartExecutor.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewsController

/**
 * Creating one loads no native library and attaches nothing, unlike Flutter's constructor.
 */
class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()
}
