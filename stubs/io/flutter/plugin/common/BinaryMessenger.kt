// Stand-in for the Flutter engine (no registry serves it): messages stay objects instead of encoded bytes.
package io.flutter.plugin.common

/** Carries method calls between Android and Dart, keyed by channel name. */
interface BinaryMessenger {
    /** Android to Dart: Dart would receive [message] on [channel]. */
    fun send(channel: String, message: MethodCall)

    /** Dart to Android: calls on [channel] reach [handler]; null removes it. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
