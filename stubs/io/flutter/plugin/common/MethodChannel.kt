// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    /**
     * Only the call is recorded; Flutter also offers an overload that takes a Result for Dart's
     * reply.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, arguments))
    }
}
