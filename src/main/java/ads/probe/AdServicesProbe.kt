/*
 * Runs the supplied factory on the context and, if a class it needs is missing on the device, logs
 * a debug message and returns null instead of throwing.
 */
package ads.probe

import android.content.Context
import android.util.Log

// AdServices のクラスが端末に無い場合は NoClassDefFoundError を受け止めて null を返す。
object AdServicesProbe {

    fun invokeIfAvailable(
        context: Context,
        tag: String,
        manager: (Context) -> Any?,
    ): Any? =
        try {
            manager(context)
        } catch (e: NoClassDefFoundError) {
            Log.d(tag, "Unable to find adservices code, check manifest for uses-library tag, versionS=${AdServicesVersion.version()}")
            null
        }
}
