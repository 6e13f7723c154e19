/*
 * Abstracts delayed execution, so frame stepping can run on any timer; cancel withdraws a task
 * that is still pending.
 */
package radar

/**
 * Runs a task after a delay; RadarController steps its frames through it.
 */
interface Scheduler {
    fun postDelayed(task: Runnable, delayMillis: Long)

    fun cancel(task: Runnable)
}
