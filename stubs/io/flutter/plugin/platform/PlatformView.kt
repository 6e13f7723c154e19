// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View

    fun dispose()
}
