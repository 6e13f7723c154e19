/*
 * Creates one GoogleMapController per Flutter platform-view request, decoding creation arguments
 * with StandardMessageCodec and sharing the stored messenger.
 */
package app.googlemap

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * GoogleMapViewFactory, PlatformViewFactory for Flutter creating GoogleMapController views
 */
internal class GoogleMapViewFactory(
    private val context: Context,
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        // Arguments that are not a Map become an empty map, so the controller falls back to its
        // defaults.
        val creationParams = args as? Map<*, *> ?: emptyMap<Any?, Any?>()
        return GoogleMapController(context, id, messenger, creationParams)
    }
}
