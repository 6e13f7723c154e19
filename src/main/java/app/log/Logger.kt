/*
 * Sends log lines to android.util.Log. Lines from Dart go under the single tag Flutter, with a
 * priority chosen from their level name, while the app's own warnings and errors use the caller's
 * tag.
 */
package app.log

import android.util.Log

/**
 * Writes the app's log lines, and those that Dart sends, to android.util.Log.
 */
object Logger {
    private const val FLUTTER_TAG = "Flutter"

    /** A line from Dart; its level names the priority (verbose, debug, info, warn or warning, error), info when unknown. */
    fun log(level: String, message: String) {
        // Matching ignores case, so "WARNING" gives Log.WARN and an unknown name such as "fatal"
        // falls back to Log.INFO.
        val priority = when (level.lowercase()) {
            "verbose" -> Log.VERBOSE
            "debug" -> Log.DEBUG
            "warn", "warning" -> Log.WARN
            "error" -> Log.ERROR
            else -> Log.INFO
        }
        Log.println(priority, FLUTTER_TAG, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }
}
