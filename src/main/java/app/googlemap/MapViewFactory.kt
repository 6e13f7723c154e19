/*
 * Builds a MapPlatformView for each platform view Flutter creates, with arguments decoded by the
 * standard message codec.
 */
package app.googlemap

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MapViewFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Null or non-map arguments become an empty map, so the view starts with no pins.
        val creationParams = args as? Map<*, *> ?: emptyMap<Any, Any>()
        return MapPlatformView(context, viewId, messenger, creationParams)
    }
}
