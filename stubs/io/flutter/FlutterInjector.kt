// Stand-in for the Flutter engine (no registry serves it).
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

/**
 * Unlike Flutter's injector, this one performs no engine setup, and the loader needs no
 * initialization.
 */
class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val INSTANCE = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = INSTANCE
    }
}
