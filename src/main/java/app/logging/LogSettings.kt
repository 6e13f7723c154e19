/*
 * Exposes the debug, performance and platform log switches from LogFlags, each copied once into a
 * field and returned unchanged by its getter.
 */
package app.logging

import app.common.LogFlags

object LogSettings {

    val debugLogFlag: Boolean = LogFlags.DEBUG_LOG
    val isDebugLogEnabled: Boolean
        get() = debugLogFlag

    val performanceLogFlag: Boolean = LogFlags.PERFORMANCE_LOG
    val isPerformanceLogEnabled: Boolean
        get() = performanceLogFlag

    val platformLogFlag: Boolean = LogFlags.PLATFORM_LOG
    val isPlatformLogEnabled: Boolean
        get() = platformLogFlag
}
