/*
 * Connects Flutter log traffic to Android in both directions over a method channel created on the
 * engine's binary messenger. Calls from Dart are unpacked and handed to Logger, and Android-side
 * log maps are sent back to Dart. attach must run first: until it does, postLog and sendToFlutter
 * find no channel and send nothing.
 */
package app.log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter の ``platform_log`` メソッドチャネルを保持し、Kotlin → Flutter / Flutter → Android のログ送受をまとめるブリッジ。
 */
object FlutterLogBridge {
    private const val CHANNEL_NAME = "jp.or.jwa.tenkijpyama.platform_log"

    /**
     * Null until attach runs; another attach call replaces the channel held here.
     */
    private var methodChannel: MethodChannel? = null

    fun attach(flutterEngine: FlutterEngine) {
        methodChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL_NAME).apply {
                setMethodCallHandler { call, result -> onFlutterLogCall(call, result) }
            }
    }

    private fun onFlutterLogCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Only this method name is handled, and no reply is sent for any other name.
        if (call.method == "flutter_to_android_log") {
            val arguments = call.arguments
            if (arguments is Map<*, *>) {
                // Both keys must hold strings; a missing key or a non-string value throws here,
                // before success is sent.
                val level = arguments.get("log_level") as String
                val message = arguments.get("log_message") as String
                Logger.log(level, message)
            }
            result.success(null)
        }
    }

    fun postLog(logMessage: Map<*, *>) {
        // Posts to the main looper so the channel is invoked on the platform thread, whatever
        // thread calls this.
        Handler(Looper.getMainLooper()).post { sendToFlutter(logMessage) }
    }

    fun sendToFlutter(logMessage: Map<*, *>) {
        methodChannel?.invokeMethod("android_to_flutter_log", logMessage)
    }
}
