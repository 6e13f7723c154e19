/*
 * Exposes the build-time logging switches from BuildFlags. Each ...Value property holds the same
 * value as its is...Enabled counterpart.
 */
package app.logging

import app.config.BuildFlags

object LogFlags {
    val isDebugLogEnabled: Boolean = BuildFlags.DEBUG_LOG
    val debugLogValue: Boolean = isDebugLogEnabled
    val isPerformanceLogEnabled: Boolean = BuildFlags.PERFORMANCE_LOG
    val performanceLogValue: Boolean = isPerformanceLogEnabled
    val isPlatformLogEnabled: Boolean = BuildFlags.PLATFORM_LOG
    val platformLogValue: Boolean = isPlatformLogEnabled
}
