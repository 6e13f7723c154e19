// Stand-in for the Flutter engine (no registry serves it): plays Dart's end of the channels for a run.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    /** What a handler answered: success with [value], an error with [code], or not implemented. */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null)

    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /** Each call the Android side sent to Dart, as channel name and call. */
    val sent: MutableList<Pair<String, MethodCall>> = mutableListOf()

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: MethodCall) {
        sent.add(channel to message)
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun hasHandler(channel: String): Boolean = channel in handlers

    /** Delivers a call from Dart; null when no handler listens on [channel] or none answered. */
    fun dispatch(channel: String, method: String, arguments: Any?): Reply? {
        val handler = handlers[channel] ?: return null
        var reply: Reply? = null
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorMessage, errorCode)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        })
        // A Result answered after onMethodCall returns is never seen, so the reply is null;
        // Flutter's engine instead delivers the reply to Dart whenever it comes.
        return reply
    }
}
